/*
 * On tap, makes the dish image's bitmap the only entry in the shared Bimp.bmp list and then opens
 * PhotoActivity.
 */
package cn.zaldalio.hezhen.adapter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import cn.zaldalio.hezhen.view.photo.Bimp;
import cn.zaldalio.hezhen.view.photo.PhotoActivity;

class FoodImageClickListener implements View.OnClickListener {
    final OrderingFoodAdapter owner;
    private final ImageView image;

    FoodImageClickListener(OrderingFoodAdapter owner, ImageView image) {
        this.owner = owner;
        this.image = image;
    }

    @Override
    public void onClick(View v) {
        // Clearing first leaves only this image in the list.
        Bimp.bmp.clear();
        // The cast assumes the image holds a BitmapDrawable; any other drawable type raises
        // ClassCastException.
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        Bimp.bmp.add(bitmap);
        if (Bimp.bmp.size() > 0) {
            Intent intent = new Intent(owner.context, PhotoActivity.class);
            owner.context.startActivity(intent);
        }
    }
}
