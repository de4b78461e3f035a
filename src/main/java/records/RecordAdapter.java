/*
 * Shows a list of record maps as rows built from the record_item layout, turning the type and
 * result codes into labels. It reads the list it was given on every call and keeps no copy of its
 * own, so changes to that list appear once the adapter is told its data changed.
 */
package records;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prinevia.suremobilekey.R;

import java.util.List;
import java.util.Map;

/**
 * One row per record: time, kind and app, and the outcome.
 */
public class RecordAdapter extends BaseAdapter {
    private Context context;
    private List<Map<String, String>> records;

    public RecordAdapter(Context context, List<Map<String, String>> records) {
        this.context = context;
        this.records = records;
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the row id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is and only its texts are rewritten; a row is inflated
        // only when none is offered.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.record_item, parent, false);
        }
        Map<String, String> record = records.get(position);
        ((TextView) convertView.findViewById(R.id.record_time)).setText(record.get("time"));
        ((TextView) convertView.findViewById(R.id.record_app)).setText(
                ("auth".equals(record.get("type")) ? "扫码认证 " : "签名 ") + record.get("appId"));
        String result = record.get("result");
        ((TextView) convertView.findViewById(R.id.record_result)).setText(
                "0".equals(result) ? "已签名" : "1".equals(result) ? "已拒绝" : "验签失败");
        return convertView;
    }
}
