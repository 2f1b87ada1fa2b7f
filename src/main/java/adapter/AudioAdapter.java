/*
 * Binds a list of string maps to RecyclerView rows, each showing a file path, a checkbox and a
 * thumbnail that Universal Image Loader loads from the file, with ic_audio shown while it loads.
 * The row holder remembers its adapter position, and both the checkbox listener and the tap
 * handler use it to reach the same map in the shared items list. Ticking a box writes "yes" or
 * "no" back into that map, so the list's owner sees the selection without asking the adapter. A
 * tap hands the file to another app through a FileProvider content URI.
 */
package adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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

import java.io.File;
import java.util.HashMap;
import java.util.List;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.FailReason;

/**
 * Row adapter for audio entries, as VideoAdapter with the ic_audio placeholder; a tap opens the
 * file as audio/*. Each map must provide "path" and "check".
 */
public class AudioAdapter extends RecyclerView.Adapter {

    /**
     * The caller's list itself, not a copy: checkbox changes are written straight into its maps.
     */
    private List<HashMap<String , String>> items;
    private Context context;
    private LayoutInflater inflater;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Edge length in pixels of the square that every loaded thumbnail is scaled to.
     */
    private int thumbSize;
    private DisplayImageOptions displayOptions;

    public AudioAdapter(Context context , List<HashMap<String , String>> items , int size){

        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(context);
        imageLoader.init(ImageLoaderConfiguration.createDefault(context));
        this.thumbSize = size;
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_audio)
                .cacheInMemory()
                .cacheOnDisk(true)
                .build();
    }

    @Override
    public int getItemCount() {

        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return new ItemViewHolder(inflater.inflate(R.layout.item_video , null));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        ((ItemViewHolder) holder).bind(items.get(position) , position);
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView imageView;
        private TextView pathView;
        private CheckBox checkBox;
        /**
         * Index of the bound map in items, set by bind and read by the checkbox listener and
         * onClick.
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

                    // Stores exactly "yes" or "no"; bind checks the box only for "yes", so any
                    // other value shows unchecked.
                    items.get(position).put("check" , b ? "yes" : "no");
                }
            });
        }

        public void bind(HashMap<String , String> item , int pos){

            // Position is set before setChecked because setChecked fires the listener above, which
            // would otherwise write this item's flag into the previously bound item's map.
            position = pos;
            // String concatenation keeps a missing path from failing here; it shows as the text
            // null.
            pathView.setText("" + item.get("path"));
            checkBox.setChecked(item.get("check").equals("yes"));
            imageLoader.displayImage("file://" + item.get("path"), imageView , displayOptions , new ThumbnailListener());
        }

        @Override
        public void onClick(View view) {

            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The authority is the package name plus ".provider"; the file must lie under a root
            // that provider declares, or getUriForFile throws.
            intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".provider",
                    new File(items.get(position).get("path"))), "audio/*");
            // Without this grant the receiving app could not read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, R.string.no_viewer, Toast.LENGTH_SHORT).show();
            }
        }

        class ThumbnailListener implements ImageLoadingListener{
            @Override
            public void onLoadingStarted(String s, View view) {

            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {

                // Scales to a square without keeping the aspect ratio: with thumbSize 120, a 640
                // by 480 bitmap becomes 120 by 120.
                imageView.setImageBitmap(Bitmap.createScaledBitmap(bitmap , thumbSize , thumbSize , true));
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
