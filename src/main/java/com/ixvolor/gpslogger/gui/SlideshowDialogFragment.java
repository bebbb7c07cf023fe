/*
 * Shows a five-page tutorial as an alert dialog holding a ViewPager. Images, headings and texts
 * sit in three parallel lists filled in onCreateDialog. The pager adapter supplies one image page
 * per entry, and the page listener keeps the counter, heading, text and button states in step with
 * the current page. The Previous and Next buttons are wired only once the dialog shows, and Next
 * closes the dialog on the last page.
 */
package com.ixvolor.gpslogger.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ixvolor.gpslogger.R;

import java.util.ArrayList;

public class SlideshowDialogFragment extends DialogFragment {

    private String TAG = SlideshowDialogFragment.class.getSimpleName();
    private ViewPager viewPager;
    private MyViewPagerAdapter myViewPagerAdapter;
    /**
     * lblDate receives the page's body text, not a date.
     */
    private TextView lblTitle, lblDate, lblCount;

    /**
     * Read by setCurrentItem; nothing shown changes it from 0.
     */
    private int selectedPosition = 0;

    /**
     * The three lists must stay the same length: paging is bounded by images, while headings and
     * content are read at the same positions.
     */
    private ArrayList<Drawable> images;
    private ArrayList<String> headings;
    private ArrayList<String> content;

    private Button nextBtn;
    private Button prevBtn;

    public SlideshowDialogFragment() {

    }

    public static SlideshowDialogFragment newInstance() {
        SlideshowDialogFragment f = new SlideshowDialogFragment();

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The null handlers only make the dialog create both buttons. The real click listeners are
        // set on the buttons in onShow, which replaces the default behaviour of dismissing on
        // click.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setNeutralButton(R.string.tut_prev,null)
                .setNegativeButton(R.string.tut_next,null);


        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.tutorial_dialog, null);

        viewPager = (ViewPager) v.findViewById(R.id.viewpager);
        lblCount = (TextView) v.findViewById(R.id.lbl_count);
        lblTitle = (TextView) v.findViewById(R.id.title);
        lblDate = (TextView) v.findViewById(R.id.date);

        images = new ArrayList<Drawable>();
        headings = new ArrayList<String>();
        content=new ArrayList<String>();

        images.add(getResources().getDrawable(R.drawable.tmill_tut000));
        headings.add(getString(R.string.tmill_tut000H));
        content.add(getString(R.string.tmill_tut000M));

        images.add(getResources().getDrawable(R.drawable.tmill_tut001));
        headings.add(getString(R.string.tmill_tut001H));
        content.add(getString(R.string.tmill_tut001M));

        images.add(getResources().getDrawable(R.drawable.tmill_tut002));
        headings.add(getString(R.string.tmill_tut002H));
        content.add(getString(R.string.tmill_tut002M));

        images.add(getResources().getDrawable(R.drawable.tmill_tut003));
        headings.add(getString(R.string.tmill_tut003H));
        content.add(getString(R.string.tmill_tut003M));

        images.add(getResources().getDrawable(R.drawable.tmill_tut004));
        headings.add(getString(R.string.tmill_tut004H));
        content.add(getString(R.string.tmill_tut004M));

        // The adapter reads images, so it must be set only after the lists are filled.
        myViewPagerAdapter = new MyViewPagerAdapter();
        viewPager.setAdapter(myViewPagerAdapter);
        viewPager.addOnPageChangeListener(viewPagerPageChangeListener);

        builder.setView(v);




        final AlertDialog dialog = builder.create();

        // getButton returns the buttons only once the dialog has been shown, so the wiring happens
        // in the show listener.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog2) {

                // Next uses the negative slot and Previous uses the neutral one.
                nextBtn = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                prevBtn = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);


                nextBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int cur=viewPager.getCurrentItem();
                        // Moves ahead one page; on the last page (index 4 of 5) it dismisses the
                        // dialog instead, swallowing any error thrown by dismiss.
                        if (cur < images.size()-1)
                            viewPager.setCurrentItem(cur+1);
                        else
                            try {
                                dialog.dismiss();
                            }
                            catch (Throwable ex){}
                    }
                });

                prevBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int cur=viewPager.getCurrentItem();
                        if (cur > 0)
                            viewPager.setCurrentItem(cur-1);
                    }
                });

                // Starts disabled because the dialog opens on page 0.
                prevBtn.setEnabled(false);
            }
        });


        // Runs before the dialog is shown, so nextBtn and prevBtn are still null and
        // displayMetaInfo only fills the labels.
        setCurrentItem(0);

        return dialog;
    }

    private void setCurrentItem(int position) {
        // Passing false jumps to the page without a smooth scroll.
        viewPager.setCurrentItem(position, false);
        displayMetaInfo(selectedPosition);
    }

    //  page change listener
    ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            displayMetaInfo(position);
        }


        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }


        @Override
        public void onPageScrollStateChanged(int arg0) {

        }
    };

    private void displayMetaInfo(int position) {
        // For position 2 with five images, the counter reads "3 / 5".
        lblCount.setText((position + 1) + " / " + images.size());
        lblTitle.setText(headings.get(position));
        lblDate.setText(content.get(position));
        if (nextBtn!=null) {
            // On the last page Next reads OK, which matches its dismiss behaviour in onShow.
            if (position == images.size() - 1)
                nextBtn.setText(R.string.tut_ok);
            else
                nextBtn.setText(R.string.tut_next);
        }
        if (prevBtn!=null) {
            // Previous is enabled on every page except the first.
            prevBtn.setEnabled(true);
            if (position ==0)
                prevBtn.setEnabled(false);
        }
    }



    public class MyViewPagerAdapter extends PagerAdapter {

        private LayoutInflater layoutInflater;

        public MyViewPagerAdapter() {
        }


        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflates a fresh page on each call. The returned view is the key that
            // isViewFromObject matches by identity and that destroyItem removes from the
            // container.
            layoutInflater = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View view = layoutInflater.inflate(R.layout.turorial_image, container, false);

            ImageView imageViewPreview = (ImageView) view.findViewById(R.id.image_preview);
            Drawable image = images.get(position);
            imageViewPreview.setImageDrawable(image);



            container.addView(view);

            return view;
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == ((View) obj);
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public void onResume() {
        super.onResume();

    }

}
