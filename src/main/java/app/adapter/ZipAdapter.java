package app.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.greenapp.removeduplicatefiles.R;
import com.app.greenapp.removeduplicatefiles.activity.ImageActivity;
import com.app.greenapp.removeduplicatefiles.activity.PhotoViewActivity;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.FailReason;

public class ZipAdapter extends RecyclerView.Adapter {


    /**
     * Each map needs "path" and "check" entries; the checkbox listener updates "check" in place.
     */
    private List<HashMap<String , String>> items;
    private Context context;
    private LayoutInflater inflater;
    /**
     * The singleton instance is shared with every adapter built here.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions displayOptions;
    /**
     * Edge of the square thumbnail in pixels, taken from the size argument.
     */
    private int thumbSize;

    public ZipAdapter(Context context , List<HashMap<String , String>> items , int size){

        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(context);
        // Each construction re-initialises the shared ImageLoader with a default config.
        imageLoader.init(ImageLoaderConfiguration.createDefault(context));
        this.thumbSize = size;
        // Shows the zip drawable until loading finishes; the results are cached in memory and on
        // disk.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_zip)
                .cacheInMemory()
                .cacheOnDisk(true)
                .build();

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return createItemHolder(parent , viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        bindItem((ItemViewHolder)holder , position);
    }

    public void bindItem(ItemViewHolder holder , int position){

        holder.bind(items.get(position) , position);
    }

    public ItemViewHolder createItemHolder(ViewGroup parent, int viewType) {

        // Inflated without a parent; RecyclerView attaches the view it receives.
        return new ItemViewHolder(inflater.inflate(R.layout.item_zip , null));
    }

    @Override
    public int getItemCount() {

        return items.size();
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView imageView;
        private TextView pathView;
        private CheckBox checkBox;
        /**
         * Index of the current item, reset by bind and used by the checkbox listener and the click
         * handler.
         */
        private int position;

        public ItemViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);
            imageView = itemView.findViewById(R.id.image_view);
            pathView = itemView.findViewById(R.id.txt_path);
            checkBox = itemView.findViewById(R.id.check_box);

            // Keep the item's "check" flag in sync with the checkbox
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                    // b is the new state; the flag is written to the map at the current position.
                    if (b){
                        items.get(position).put("check" , "yes");

                    }else {
                        items.get(position).put("check", "no");
                    }
                }
            });
        }

        public void bind(HashMap<String , String> item , int pos){

            // Must come before setChecked below, because setChecked may run the listener, which
            // writes to items.get(position).
            position = pos;
            // Concatenating with an empty string shows a null path as the text "null".
            pathView.setText("" + item.get("path"));

            // "check" must be present, or equals throws a NullPointerException; only "yes" checks
            // the box.
            if (item.get("check").equals("yes")){

                checkBox.setChecked(true);

            }else {
                checkBox.setChecked(false);
            }

            imageLoader.displayImage("file://" + item.get("path"), imageView , displayOptions , new ThumbnailListener());
        }

        @Override
        public void onClick(View view) {

            if (context instanceof ImageActivity){

                context.startActivity(new Intent(context , PhotoViewActivity.class)
                        .putExtra("path" , items.get(position).get("path")));
            }else {

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(items.get(position).get("path")));
                intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".provider",
                        new File(items.get(position).get("path"))), "application/*");
                // Lets the receiving app read this content Uri.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // When no app accepts the intent, the exception stops here and a short toast
                    // is shown.
                    Toast.makeText(context, R.string.no_viewer, Toast.LENGTH_SHORT).show();
                }
            }
        }

        /**
         * Only the completion callback has a body; the others do nothing.
         */
        class ThumbnailListener implements ImageLoadingListener{
            @Override
            public void onLoadingStarted(String s, View view) {

            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {

                // The bitmap is stretched to a square; for example, 64x32 with size 48 gives
                // 48x48.
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap , thumbSize , thumbSize , true);

                // Writes to the holder's imageView field, not to the callback's view argument.
                imageView.setImageBitmap(scaled);
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingCancelled(String s, View view) {

            }
        }
    }
}
