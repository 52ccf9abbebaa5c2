package com.ibm.retail.mobile.ms.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A context menu shown as a dialog: a list of rows, each with an icon and a title.
 * A tap on a row hands the row's action id to the listener. The dialog is removed
 * from the parent activity when it closes, so that it is built again with the
 * current items the next time it is shown.
 */
public class IconContextMenu implements DialogInterface.OnDismissListener {

    private static final String TAG = "IconContextMenu";

    /**
     * Receives the action id of the row the user picked.
     */
    public interface IconContextMenuOnClickListener {
        void onClick(int menuId);
    }

    private static class IconContextMenuItem {
        final CharSequence text;
        final Drawable image;
        final int actionTag;

        IconContextMenuItem(Resources res, CharSequence title, int imageResourceId, int actionTag) {
            this.text = title;
            this.image = imageResourceId != 0 ? res.getDrawable(imageResourceId) : null;
            this.actionTag = actionTag;
        }
    }

    private final Activity parentActivity;
    private final int dialogId;
    private final List<IconContextMenuItem> items = new ArrayList<IconContextMenuItem>();
    private IconContextMenuOnClickListener clickHandler;

    /**
     * @param parent   the activity that shows the menu as one of its managed dialogs
     * @param id       the id of that dialog
     */
    public IconContextMenu(Activity parent, int id) {
        this.parentActivity = parent;
        this.dialogId = id;
    }

    /**
     * Adds a row at the end, in place of any row with the same action id.
     */
    public void addItem(Resources res, CharSequence title, int imageResourceId, int actionTag) {
        addItem(-1, res, title, imageResourceId, actionTag);
    }

    /**
     * Adds a row at the given position, in place of any row with the same action id.
     */
    public void addItem(int position, Resources res, CharSequence title, int imageResourceId, int actionTag) {
        removeItem(actionTag);
        IconContextMenuItem item = new IconContextMenuItem(res, title, imageResourceId, actionTag);
        if (position < 0 || position > items.size()) {
            items.add(item);
        } else {
            items.add(position, item);
        }
    }

    /**
     * Removes the row with the given action id, if there is one.
     */
    public void removeItem(int actionTag) {
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).actionTag == actionTag) {
                items.remove(i);
            }
        }
    }

    public void setOnClickListener(IconContextMenuOnClickListener listener) {
        clickHandler = listener;
    }

    /**
     * Builds the menu dialog with the current rows.
     */
    public Dialog createMenu(String menuTitle) {
        final List<IconContextMenuItem> rows = new ArrayList<IconContextMenuItem>(items);
        AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
        builder.setTitle(menuTitle);
        builder.setAdapter(new BaseAdapter() {
            public int getCount() {
                return rows.size();
            }

            public Object getItem(int position) {
                return rows.get(position);
            }

            public long getItemId(int position) {
                return rows.get(position).actionTag;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView = convertView instanceof TextView ? (TextView) convertView : new TextView(parentActivity);
                IconContextMenuItem item = rows.get(position);
                int padding = (int) (12 * parentActivity.getResources().getDisplayMetrics().density);
                textView.setPadding(padding, padding, padding, padding);
                textView.setCompoundDrawablePadding(padding);
                textView.setTextSize(18);
                textView.setText(item.text);
                textView.setCompoundDrawablesWithIntrinsicBounds(item.image, null, null, null);
                return textView;
            }
        }, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                int actionTag = rows.get(which).actionTag;
                Log.i(TAG, "onClick() actionTag = " + actionTag);
                if (clickHandler != null) {
                    clickHandler.onClick(actionTag);
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(this);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        parentActivity.removeDialog(dialogId);
    }
}
