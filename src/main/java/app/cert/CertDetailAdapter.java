/*
 * Shows certificate detail entries as key/value rows in a list view, with one row per list
 * element. getView inflates certdetail_item only when no recycled view is passed, then fills its
 * two text fields through ViewHolder lookups.
 */
package app.cert;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prinevia.suremobilekey.R;
import com.prinevia.suremobilekey.struct.CertDetailInfo;

import java.util.List;

import app.base.ViewHolder;

public class CertDetailAdapter extends BaseAdapter {
    private Context context;
    /**
     * The list is kept by reference, so entries added or removed later show only after the adapter
     * is told the data changed.
     */
    private List<CertDetailInfo> certs;

    public CertDetailAdapter(Context context, List<CertDetailInfo> certs) {
        this.context = context;
        this.certs = certs;
    }

    @Override
    public int getCount() {
        return certs.size();
    }

    @Override
    public Object getItem(int position) {
        return certs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the positions themselves, so an id moves with its row whenever entries are
        // inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CertDetailInfo info = certs.get(position);
        // A recycled row keeps its inflated layout and only gets new text below.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.certdetail_item, null);
        }
        TextView key = ViewHolder.get(convertView, R.id.certdetail_key);
        TextView value = ViewHolder.get(convertView, R.id.certdetail_value);

        key.setText(info.getKey());
        value.setText(info.getValue());

        return convertView;
    }
}
