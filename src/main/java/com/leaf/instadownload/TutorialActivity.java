/*
 * Shows the tutorial screen with a close button that finishes the activity. Each of the three step
 * images gets a width of the screen width minus 24 dp. Each height comes from a fixed ratio over
 * 500, so the image keeps its proportions.
 */
package com.leaf.instadownload;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.leaf.instadownload.utils.CommonUtils;

public class TutorialActivity extends Activity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutotial_layout);
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Example: a 1080 px wide screen at 3x density gives a 72 px margin and an image width of
        // 1008 px.
        int margin = CommonUtils.dip2px(BaseApplication.getContext(),24);
        int screenWidth = CommonUtils.getWidth(BaseApplication.getContext()) - margin;
        ImageView imageView1 = findViewById(R.id.step1_image);
        ViewGroup.LayoutParams scrollviewPar1 = imageView1.getLayoutParams();
        scrollviewPar1.width = screenWidth;
        // Multiplies before dividing, so integer division truncates only once: 1008 * 246 / 500 =
        // 495.
        scrollviewPar1.height = screenWidth * 246 / 500;
        imageView1.setLayoutParams(scrollviewPar1);

        ImageView imageView2 = findViewById(R.id.step2_image);
        ViewGroup.LayoutParams scrollviewPar2 = imageView2.getLayoutParams();
        scrollviewPar2.width = screenWidth;
        // At a width of 1008 this gives 386064 / 500 = 772 px.
        scrollviewPar2.height = screenWidth * 383 / 500;
        imageView2.setLayoutParams(scrollviewPar2);

        // The third image is the view with id step4_image, sized at a 254/500 ratio.
        ImageView imageView3 = findViewById(R.id.step4_image);
        ViewGroup.LayoutParams scrollviewPar3 = imageView3.getLayoutParams();
        scrollviewPar3.width = screenWidth;
        scrollviewPar3.height = screenWidth * 254 / 500;
        imageView3.setLayoutParams(scrollviewPar3);
    }

}
