/*
 * Inflates float_view_hide into this RelativeLayout and keeps its text and icon children.
 * updateIcon switches the icon between the pressed and normal drawables, gives the drawable a 56
 * dp square bound and centres the text. The constructor calls updateIcon(false), so the view
 * starts with the normal drawable.
 */
package com.telrovik.screenrecorder.floatwindow;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.screen3recorder.me.R;

import unnamed.ScreenUtils;

public class FloatViewHiden extends RelativeLayout {
    private ImageView hideIcon;
    private Context context;
    private RelativeLayout hideLayout;
    private TextView hideText;

    public FloatViewHiden(Context context) {
        super(context);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.float_view_hide, this);
        hideLayout = (RelativeLayout) findViewById(R.id.rl_hide);
        hideText = (TextView) findViewById(R.id.tv_hide);
        hideIcon = (ImageView) findViewById(R.id.iv_hide);
        updateIcon(false);
    }

    public void updateIcon(boolean isPressed) {
        Drawable icon = isPressed ? getResources().getDrawable(R.drawable.ic_suspension_time_pressed)
                : getResources().getDrawable(R.drawable.ic_suspension_time_normal);

        // The null check only guards the bounds call. setImageDrawable is still reached with
        // whatever drawable was resolved.
        if (icon != null) {
            icon.setBounds(0, 0, ScreenUtils.dp2px(context, 56.0F), ScreenUtils.dp2px(context, 56.0F));
        }

        hideIcon.setImageDrawable(icon);
        hideText.setGravity(Gravity.CENTER);
    }
}
