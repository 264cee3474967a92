/*
 * Binds a list of Video records to list rows that show the name, the size, the duration and a
 * preview loaded by Glide. Each row has a share button and a menu button whose popup offers edit,
 * delete and rename. The owner fills the adapter with setVideos, and getView rebinds recycled
 * rows. The delete and rename prompts swap their own lazily inflated views into one shared Dialog.
 * Changes are announced with two EventBus events instead of being applied to this adapter's list.
 */
package unnamed;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telrovik.screenrecorder.model.Video;
import com.telrovik.screenrecorder.ui.TrimVideoActivity;
import com.bumptech.glide.Glide;
import com.screen3recorder.me.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class VideoListAdapter extends BaseAdapter {

    private int mode = 0;
    private List<Video> videos = new ArrayList<>();
    private Context context;
    private LayoutInflater inflater;
    /**
     * Popup entries in the order Edit, Delete, Rename. Their indices 0, 1 and 2 drive the switch
     * in getView.
     */
    private List<OptionItem>  menuItems;
    private View                deleteDialogView;
    private View                renameDialogView;
    /**
     * One Dialog shared by the delete and rename prompts. It is created by the first prompt and
     * later only has its content view replaced.
     */
    private Dialog              dialog;


    public VideoListAdapter(Context con) {
        context = con;
        inflater = LayoutInflater.from(context);
        menuItems = new ArrayList<>();
        menuItems.add(new OptionItem(R.drawable.durec_icon_edit, "Edit"));
        menuItems.add(new OptionItem(R.drawable.durec_delete_icon_normal, "Delete"));
        menuItems.add(new OptionItem(R.drawable.durec_rename_icon_normal, "Rename"));
    }

    /**
     * Copies the items into the adapter's own list. A null argument keeps the current items, and
     * the caller must call notifyDataSetChanged for the rows to redraw.
     */
    public void setVideos(List<Video> list) {
        if (list != null) {
            videos.clear();
            videos.addAll(list);
        }
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public int getCount() {
        return videos != null ? videos.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return videos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the list is replaced.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Video vid = videos.get(position);

        // The holder is kept in the row's tag, so a recycled row skips the findViewById lookups.
        VideoViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_video_list, parent, false);
            holder = new VideoViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.tv_title);
            holder.time = (TextView) convertView.findViewById(R.id.tv_time);
            holder.preview = (ImageView) convertView.findViewById(R.id.iv_preview);
            holder.menuButton = (ImageView) convertView.findViewById(R.id.iv_menu);
            holder.shareButton = (ImageView) convertView.findViewById(R.id.iv_share);
            holder.size = (TextView) convertView.findViewById(R.id.tv_size);
            holder.container = (ViewGroup) convertView.findViewById(R.id.video_item_container);
            convertView.setTag(holder);
        } else {
            holder = (VideoViewHolder) convertView.getTag();
        }

        holder.container.setVisibility(View.VISIBLE);
        holder.size.setText(FileUtil.formatSize(vid.size));
        String videoName = "";
        // Every occurrence of .mp4 is removed, so clip.mp4 shows as clip. A null or empty name
        // leaves the title blank.
        if (!TextUtils.isEmpty(vid.name) && vid.name != "") {
            videoName = vid.name.replace(".mp4", "");
        }
        holder.title.setText(videoName);
        holder.time.setText(PlaybackUtils.formatDuration(vid.duration));
        final ImageView menuButton = holder.menuButton;
        // Listeners are rebound on each bind so that each closure holds this position's video, not
        // the video the recycled row showed before.
        holder.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ContextMenuPopup(context).show(menuButton, menuItems, 0, new ContextMenuPopup.MenuSelectionListener() {
                    @Override
                    public void onItemSelected(List<OptionItem> menuItems, int position) {
                        switch (position) {
                            case 0:
                                //to edit
                                Intent editIntent = new Intent(context, TrimVideoActivity.class);
                                // putExtra accepts vid only if Video is Parcelable or
                                // Serializable. TrimVideoActivity receives it under the key video.
                                editIntent.putExtra("video", vid);
                                context.startActivity(editIntent);
                                break;
                            case 1:
                                showDeleteDialog(vid);
                                break;
                            case 2:
                                showRenameDialog(vid);
                                break;
                        }
                    }
                });
            }
        });
        try {
            // The preview is loaded from vid.path, first at a fifth of the target size. Any
            // exception while starting the load is printed, and the row is still returned.
            Glide.with(PlaybackUtils.getAppCompatActivity(context)).load(vid.path).thumbnail(.2f).into(holder.preview);
        } catch (Exception e) {
            e.printStackTrace();
        }
        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.shareVideo(context, "test", vid.path);
            }
        });

        return convertView;
    }

    /**
     * Asks for confirmation before a delete. The OK and Cancel listeners are replaced on each
     * call, so they act on this call's video.
     */
    private void showDeleteDialog(final Video vid) {
        if (deleteDialogView == null) {
            deleteDialogView = LayoutInflater.from(context).inflate(R.layout.delete_confirm_dialog, null);
        }

        if (deleteDialogView != null) {
            if (dialog == null) {
                dialog = AppUtils.showDialog(context, deleteDialogView);
            } else {
                dialog.setContentView(deleteDialogView);
            }

            AppUtils.setDialogLayout(context, dialog);

            dialog.show();
            deleteDialogView.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Refresh events are posted only when deleteVideo reports success. The dialog
                    // closes in either case.
                    if (AppUtils.deleteVideo(context, vid)) {
                        postVideoRefresh();
                    }

                    dialog.dismiss();
                }
            });

            deleteDialogView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Posts RefreshVideoEvent and then VideoListChangedEvent on the default EventBus. This adapter
     * sees new data only when its owner calls setVideos.
     */
    private void postVideoRefresh() {
        EventBus.getDefault().post(new RefreshVideoEvent());
        EventBus.getDefault().post(new VideoListChangedEvent());
    }

    /**
     * Prompts for a new name. The reused input is cleared on each call and hinted with the video's
     * current name.
     */
    private void showRenameDialog(final Video vid) {
        if (renameDialogView == null) {
            renameDialogView = LayoutInflater.from(context).inflate(R.layout.dialog_rename, null);
        }

        if (renameDialogView != null) {
            if (dialog == null) {
                dialog = AppUtils.showDialog(context, renameDialogView);
            } else {
                dialog.setContentView(renameDialogView);
            }

            AppUtils.setDialogLayout(context, dialog);

            dialog.show();
            final EditText editText = (EditText) renameDialogView.findViewById(R.id.et_edit);
            editText.setText("");
            editText.setHint(vid.name);
            renameDialogView.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The input is trimmed, so a blank entry shows the empty-name toast and keeps
                    // the dialog open.
                    String title = editText.getText().toString().trim();
                    if (TextUtils.isEmpty(title)) {
                        Toast.makeText(context, context.getString(R.string.empty_tip), Toast.LENGTH_SHORT).show();
                    } else {
                        AppUtils.hideKeyboard(editText);
                        ContentValues values = new ContentValues();
                        values.put("display_name", title);
                        // Matches the row by video_id, with the id turned into a string. The typed
                        // text is stored as display_name without an .mp4 ending.
                        DaoUtil.updateRecord(context, "Video", values, "video_id=?", new String[]{ String.valueOf(vid.id) });

                        postVideoRefresh();

                        dialog.dismiss();
                    }
                }
            });

            renameDialogView.findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.hideKeyboard(editText);
                    dialog.dismiss();
                }
            });

            // The keyboard is asked for 100 ms later, after focus has moved to the field and the
            // dialog has been shown.
            editText.requestFocus();
            editText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppUtils.showKeyboard(editText);
                }
            }, 100);


        }
    }

    /**
     * This holder has no play-button field, so getView never changes the play icon in video rows.
     */
    class VideoViewHolder {
        TextView    title;
        TextView    time;
        ImageView   preview;
        ImageView   menuButton;
        TextView    size;
        ImageView   shareButton;
        ViewGroup container;
    }
}
