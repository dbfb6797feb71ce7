/*
 * Supplies rows for a navigation drawer list from one list of strings in which items and headers
 * are mixed in insertion order. addHeader records the new string's position in headerPositions,
 * and getItemViewType checks that set to choose a header row or a plain item row. getView inflates
 * the matching layout, showing an empty header string as a separator row. Each add tells the list
 * to refresh.
 */
package lorlelix.andrew.moodlog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.TreeSet;

@SuppressWarnings({"WeakerAccess", "unused"})
public class NavDrawerAdapter extends BaseAdapter {

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_HEADER = 1;
    private static final int TYPE_SEPARATOR = 2;

    private ArrayList<String> items = new ArrayList<String>();
    private TreeSet<Integer> headerPositions = new TreeSet<Integer>();

    private LayoutInflater inflater;
    Context context;

    NavDrawerAdapter(Context context) {
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
    }

    void addItem(final String item) {
        items.add(item);
        notifyDataSetChanged();
    }

    void addHeader(final String header) {
        items.add(header);
        // The header was just appended, so its position is the last index, e.g. 3 when it is the
        // fourth string.
        headerPositions.add(items.size() - 1);
        notifyDataSetChanged();
    }

    @Override
    public String getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public int getViewTypeCount() {
        // Matches the two values getItemViewType returns, 0 for items and 1 for headers, so the
        // list hands recycled views back only to rows of the same type.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return headerPositions.contains(position) ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        int rowType = getItemViewType(position);

        if (convertView == null) {
            switch (rowType) {
                case TYPE_ITEM:
                    convertView = inflater.inflate(R.layout.nav_drawer_item, null);
                    TextView itemTextView = convertView.findViewById(android.R.id.text1);
                    itemTextView.setText(items.get(position));
                    break;
                case TYPE_HEADER:
                    String header = items.get(position);

                    // An empty header string selects the separator layout, which gets no text.
                    if (header.equals("")) {
                        convertView = inflater.inflate(R.layout.nav_drawer_serparator, null);
                    } else {
                        convertView = inflater.inflate(R.layout.nav_drawer_header, null);
                        TextView headerTextView = convertView.findViewById(R.id.navHeader);
                        headerTextView.setText(items.get(position));
                    }

                    convertView.setOnClickListener(null);
                    convertView.setOnLongClickListener(null);
                    convertView.setLongClickable(false);
            }
        } else if (rowType == TYPE_ITEM) {
            TextView itemTextView = convertView.findViewById(android.R.id.text1);
            itemTextView.setText(items.get(position));
        }
        return convertView;
    }
}
