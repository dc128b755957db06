package com.elvalio.revechatsdk.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elvalio.revechatsdk.R;

/**
 * Full-screen view of one chat image. Arguments: chat_id (the row, which also names the shared
 * element "myImage_<chat_id>") and file_path (the image file).
 */
public class ImageViewFragment extends Fragment {

    public ImageViewFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.revechatsdk_fragment_image_view, container, false);
        ImageView imageView = (ImageView) v.findViewById(R.id.fullImageView);

        Bundle args = getArguments();
        if (args != null) {
            // Same name as the row's image, so the shared-element transition joins the two views.
            ViewCompat.setTransitionName(imageView, "myImage_" + args.getLong("chat_id"));
            Bitmap image = BitmapFactory.decodeFile(args.getString("file_path"));
            if (image != null) {
                imageView.setImageBitmap(image);
            }
        }
        return v;
    }
}
