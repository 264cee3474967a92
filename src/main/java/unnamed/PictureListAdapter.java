/*
 * Binds a list of Picture records to list rows that show the name, the formatted size and a
 * preview loaded by Glide. Each row has a share button and a menu button whose popup offers open,
 * delete and rename. The owner fills the adapter through setPictures, and the list widget then
 * calls getView for each visible row. The delete and rename prompts each inflate their own content
 * view once and swap it into one shared Dialog. After a delete or a rename, the adapter leaves its
 * own list alone and posts a PictureRefreshEvent on the default EventBus.
 */
package unnamed;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telrovik.screenrecorder.model.Picture;
import com.bumptech.glide.Glide;
import com.screen3recorder.me.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class PictureListAdapter extends BaseAdapter {

    private int mode = 0;
    private List<Picture> pictures = new ArrayList<>();
    private Context context;
    private LayoutInflater inflater;
    /**
     * Popup entries in the order Open, Delete, Rename. The index picked in the popup (0, 1 or 2)
     * is what the switch in getView acts on, so reordering this list changes which action runs.
     */
    private List<OptionItem>  menuItems;
    private View                deleteDialogView;
    private View                renameDialogView;
    /**
     * One Dialog shared by the delete and rename prompts. Whichever prompt is shown first creates
     * it, and later prompts only replace its content view.
     */
    private Dialog              dialog;


    public PictureListAdapter(Context con) {
        context = con;
        inflater = LayoutInflater.from(context);
        menuItems = new ArrayList<>();
        menuItems.add(new OptionItem(R.drawable.durec_icon_edit, "Open"));
        menuItems.add(new OptionItem(R.drawable.durec_delete_icon_normal, "Delete"));
        menuItems.add(new OptionItem(R.drawable.durec_rename_icon_normal, "Rename"));
    }

    /**
     * Copies the items into the adapter's own list, so later changes to the caller's list are not
     * seen here. A null argument keeps the current items. It does not call notifyDataSetChanged,
     * so the caller must do that for the rows to redraw.
     */
    public void setPictures(List<Picture> list) {
        if (list != null) {
            pictures.clear();
            pictures.addAll(list);
        }
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public int getCount() {
        return pictures != null ? pictures.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return pictures.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id is not stable once the list is replaced or
        // reordered.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Picture picture = pictures.get(position);

        // Rows are recycled. A new row is inflated and its children are looked up once, and the
        // holder is kept in the view's tag so later binds skip findViewById.
        PictureViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_video_list, parent, false);
            holder = new PictureViewHolder();
            holder.playButton = (ImageView) convertView.findViewById(R.id.iv_play);
            holder.title = (TextView) convertView.findViewById(R.id.tv_title);
            holder.time = (TextView) convertView.findViewById(R.id.tv_time);
            holder.preview = (ImageView) convertView.findViewById(R.id.iv_preview);
            holder.menuButton = (ImageView) convertView.findViewById(R.id.iv_menu);
            holder.shareButton = (ImageView) convertView.findViewById(R.id.iv_share);
            holder.size = (TextView) convertView.findViewById(R.id.tv_size);
            holder.container = (ViewGroup) convertView.findViewById(R.id.video_item_container);
            convertView.setTag(holder);
        } else {
            holder = (PictureViewHolder) convertView.getTag();
        }

        // Every field is set again on each bind, because a recycled row still shows the previous
        // item's state.
        holder.container.setVisibility(View.VISIBLE);
        holder.size.setText(FileUtil.formatSize(picture.size));
        String pictureName = "";
        // Every occurrence of .jpg is removed, so shot.jpg shows as shot and a.jpg.jpg shows as a.
        // A null or empty name leaves the title blank.
        if (!TextUtils.isEmpty(picture.displayName) && picture.displayName != "") {
            pictureName = picture.displayName.replace(".jpg", "");
        }
        holder.title.setText(pictureName);
        // The row layout is item_video_list, so the duration text and the play icon are hidden for
        // pictures.
        holder.time.setVisibility(View.GONE);
        holder.playButton.setVisibility(View.GONE);

        final ImageView menuButton = holder.menuButton;
        // Listeners are set again on every bind so that each closure captures the picture at this
        // position, not the one the recycled row showed before.
        holder.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ContextMenuPopup(context).show(menuButton, menuItems, 0, new ContextMenuPopup.MenuSelectionListener() {
                    @Override
                    public void onItemSelected(List<OptionItem> menuItems, int position) {
                        switch (position) {
                            case 0:
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                // Wraps the file at picture.uri in a FileProvider content URI
                                // under the authority of the package name plus .fileprovider. The
                                // read-permission flag lets the receiving image viewer open it.
                                intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(picture.uri)), "image/*");
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                context.startActivity(intent);
                                break;
                            case 1:
                                showDeleteDialog(picture);
                                break;
                            case 2:
                                showRenameDialog(picture);
                                break;
                        }
                    }
                });
            }
        });
        try {
            // thumbnail(.2f) has Glide first load the image at a fifth of the target size. Any
            // exception while starting the load is printed, and the row is still returned.
            Glide.with(PlaybackUtils.getAppCompatActivity(context)).load(picture.uri).thumbnail(.2f).into(holder.preview);
        } catch (Exception e) {
            e.printStackTrace();
        }
        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.shareImage(context, "test", picture.uri);
            }
        });

        return convertView;
    }

    /**
     * Asks for confirmation before a delete. The OK and Cancel listeners are replaced on every
     * call, so they act on the picture passed in this time, even though the view is reused.
     */
    private void showDeleteDialog(final Picture picture) {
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
            ((TextView)dialog.findViewById(R.id.tv_desc)).setText(context.getString(R.string.dialog_delete_pic));
            deleteDialogView.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A refresh is posted only when deletePicture reports success. The dialog
                    // closes in either case.
                    if (AppUtils.deletePicture(context, picture)) {
                        postPictureRefresh();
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
     * This class has no subscriber of its own, so its rows change only when the owner reacts and
     * calls setPictures.
     */
    private void postPictureRefresh() {
        EventBus.getDefault().post(new PictureRefreshEvent());
    }

    /**
     * Prompts for a new display name. The reused input is cleared on each call and hinted with the
     * current name.
     */
    private void showRenameDialog(final Picture picture) {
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

            ((TextView) dialog.findViewById(R.id.tv_title)).setText(context.getString(R.string.picture_enter_title));
            final EditText editText = (EditText) renameDialogView.findViewById(R.id.et_edit);
            editText.setText("");
            editText.setHint(picture.displayName);
            renameDialogView.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The input is trimmed, so a blank or spaces-only entry shows the empty-name
                    // toast and leaves the dialog open.
                    String title = editText.getText().toString().trim();
                    if (TextUtils.isEmpty(title)) {
                        Toast.makeText(context, context.getString(R.string.empty_tip), Toast.LENGTH_SHORT).show();
                    } else {
                        AppUtils.hideKeyboard(editText);
                        ContentValues values = new ContentValues();
                        values.put("display_name", title);
                        // Matches the row whose url column equals picture.uri. The typed text is
                        // stored as is, with no extension added.
                        DaoUtil.updateRecord(context, "Picture", values, "url=?", new String[]{ String.valueOf(picture.uri) });

                        postPictureRefresh();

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

            // The request for the keyboard runs 100 ms later, after the field has taken focus and
            // the dialog has been shown.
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
     * The child views of one row, cached in that row's tag.
     */
    class PictureViewHolder {
        TextView    title;
        TextView    time;
        ImageView   playButton;
        ImageView   preview;
        ImageView   menuButton;
        TextView    size;
        ImageView   shareButton;
        ViewGroup container;
    }
}
