/*
 * Shows a list of picture items as grid thumbnails followed by one extra upload cell. Callers fill
 * the list with addItem, mark an item with updateChecked and remove items by index. getView loads
 * each item's image with Glide and shows a check overlay on checked items. Because getCount is the
 * list size plus one, the last position has no item and is drawn as the upload tile.
 */
package soldeza.soft.ytsl.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

import soldeza.soft.ytsl.R;

public class PicItemGridAdapter extends BaseAdapter {
    /**
     * One grid entry. addItem leaves cheacked false, and getPathList hands out these same objects,
     * so changes callers make to them reach the adapter's list.
     */
    public static class Item {
        public String text;
        public boolean cheacked;
        public String resuri;
    }

    private List<Item> mItems = new ArrayList<Item>();

    private Context mContext;
    public PicItemGridAdapter(Context context) {
        super();
        for (int i = 0; i < 50; ++i) {
        }

        mContext = context;
    }
    public void clear() {
        mItems.clear();
    }
    public void addItem(String text,String resuri) {
        Item item = new Item();
        item.text = text;
        item.resuri =resuri;
        mItems.add(item);
    }
    /**
     * Clears every flag before setting one, so afterwards exactly the item at position is checked.
     * An out-of-range position throws after the flags have already been cleared.
     */
    public void updateChecked(int position)
    {
        for (Item item : mItems) {
            item.cheacked=false;
        }
        mItems.get(position).cheacked=true;
    }
    public void removeItemAt(int position)
    {
        mItems.remove(position);
    }
    // One extra cell for the upload tile
    @Override
    public int getCount() {
        return mItems.size()+1;
    }
    /**
     * Returns a new list holding the same Item objects, without the upload cell.
     */
    public List<Item> getPathList() {
        List<Item> paths = new ArrayList<Item>();
        for(int index=0;index<mItems.size();index++)
        {
            paths.add(mItems.get(index));
        }
        return paths;
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            view = inflater.inflate(R.layout.grid_item_pic, null);
        }
        ImageView image = (ImageView) view.findViewById(R.id.icon);
        ImageView imgchecked = (ImageView) view.findViewById(R.id.checked);

        RequestOptions options = new RequestOptions()
                .placeholder(new ColorDrawable(Color.YELLOW));
        // With 3 items getCount is 4: positions 0 to 2 load item images, and position 3 is the
        // upload tile, where getItem would throw.
        if(position<mItems.size())
        {
            Item item = (Item) getItem(position);
            Glide.with(mContext).load(item.resuri).apply(options).into(image);
            if(item.cheacked)
            {
                Glide.with(mContext).load(R.drawable.checked).apply(options).into(imgchecked);
                imgchecked.setVisibility(View.VISIBLE);
            }
            else
            {
                // Hides the overlay that a recycled view may still show from an earlier checked
                // item.
                imgchecked.setVisibility(View.INVISIBLE);
            }

        }
        else
        {
            Glide.with(mContext).load(R.drawable.picupload).apply(options).into(image);
            imgchecked.setVisibility(View.INVISIBLE);
        }
        return view;
    }
}
