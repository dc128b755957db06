/*
 * Binds DocumentItem rows to a list layout: each row is inflated once, then reused, and filled
 * with the file's name, formatted size, date and a type icon chosen from the name's extension. The
 * adapter keeps the very list object passed in, so rows show whatever that list holds at draw
 * time, and owners refresh the view by changing the list and calling notifyDataSetChanged.
 */
package com.elvalio.revechatsdk.filepicker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvalio.revechatsdk.AppResources;
import com.elvalio.revechatsdk.Utility.FileUtils;

import java.util.List;

public class DocumentAdapter extends ArrayAdapter {

    private List<DocumentItem> items;
    private int layoutId;
    private Context context;

    public DocumentAdapter(Context context, int layoutId, List items) {
        super(context, layoutId, items);
        this.context = context;
        this.layoutId = layoutId;
        this.items = items;
    }

    public DocumentItem getItemAt(int position) {
        return items.get(position);
    }

    @Override
    public Object getItem(int position) {
        // Overridden so getItemAtPosition on the list view returns the DocumentItem at that index;
        // an index outside the list throws from List.get.
        return getItemAt(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Inflate only when the list view has no recycled row to hand back; otherwise the old
        // row's views are reused and overwritten below.
        if (view == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(layoutId, null);
        }
        final DocumentItem document = items.get(position);
        if (document != null) {
            TextView docName = (TextView) view.findViewById(AppResources.Ids.docName);
            TextView docSize = (TextView) view.findViewById(AppResources.Ids.docSize);
            TextView docDate = (TextView) view.findViewById(AppResources.Ids.docDate);
            ImageView docIcon = (ImageView) view.findViewById(AppResources.Ids.docImageView);
            // Extension checks are case-sensitive and tried in order, with .doc and .docx sharing
            // one icon; a name such as "A.PDF" matches none of the branches and no icon is set.
            if (document.getName().endsWith(".pdf")) {
                docIcon.setImageResource(AppResources.Drawables.revechatsdk_ic_type_pdf);

            } else if (document.getName().endsWith(".txt")) {
                docIcon.setImageResource(AppResources.Drawables.revechatsdk_ic_type_txt);

            } else if (document.getName().endsWith(".doc")) {
                docIcon.setImageResource(AppResources.Drawables.revechatsdk_ic_type_doc);

            } else if (document.getName().endsWith(".docx")) {
                docIcon.setImageResource(AppResources.Drawables.revechatsdk_ic_type_doc);

            }
            // A lookup returns null when the row layout lacks that id, so each text is set only
            // when its view exists.
            if (docName != null) {
                docName.setText(document.getName());
            }
            if (docSize != null) {
                // The size is a raw byte count; FileUtils.formatFileSize turns it into display
                // text, called here with its second argument true.
                docSize.setText(FileUtils.formatFileSize(document.getSize(), true));
            }
            if (docDate != null) {
                docDate.setText(document.getDate());
            }

        }
        return view;
    }
}
