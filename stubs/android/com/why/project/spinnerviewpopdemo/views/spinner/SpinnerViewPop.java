/*
 * Stand-in for SpinnerViewPop (the SpinnerViewPop demo library), a spinner that opens its list in
 * a popup, which no registry here serves. Only the members the app calls (CertGenKeyActivity),
 * under the names it calls; PopupListDialog() opens the popup.
 * The view shows the chosen item's name with a "▼". A tap opens the popup list, or, after
 * setHandedPopup(true), calls the SpinnerClickListener, which opens it with PopupListDialog().
 * Choosing an item in the popup shows that item, marks it selected and reports its position to
 * the SpinnerItemClickListener.
 */
package com.why.project.spinnerviewpopdemo.views.spinner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import listener.SpinnerClickListener;
import listener.SpinnerItemClickListener;
import model.SpinnerItem;

public class SpinnerViewPop extends LinearLayout {

    private final TextView textView;
    private ArrayList<SpinnerItem> data = new ArrayList<>();
    private boolean handedPopup = false;
    private SpinnerClickListener spinnerClickListener;
    private SpinnerItemClickListener itemClickListener;

    public SpinnerViewPop(Context context) {
        this(context, null);
    }

    public SpinnerViewPop(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        textView = new TextView(context);
        addView(textView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        TextView arrow = new TextView(context);
        arrow.setText("▼");
        addView(arrow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (handedPopup && spinnerClickListener != null) {
                    spinnerClickListener.onSpinnerClick();
                } else {
                    PopupListDialog();
                }
            }
        });
    }

    /** true: a tap calls the SpinnerClickListener instead of opening the popup itself. */
    public void setHandedPopup(boolean handedPopup) {
        this.handedPopup = handedPopup;
    }

    /** The items of the popup list. */
    public void setData(ArrayList<SpinnerItem> data) {
        this.data = data;
    }

    /** Chooses the item at index: shows its name and marks only it selected. */
    public void setSelectedIndexAndText(int index) {
        for (int i = 0; i < data.size(); i++) {
            data.get(i).setSelected(i == index);
        }
        textView.setText(data.get(index).getName());
    }

    /** The name of the chosen item. */
    public String getText() {
        return textView.getText().toString();
    }

    public void setOnSpinnerClickListener(SpinnerClickListener listener) {
        this.spinnerClickListener = listener;
    }

    public void setOnSpinnerItemClickListener(SpinnerItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /** Opens the popup list under the view, the chosen item checked. */
    public void PopupListDialog() {
        List<String> names = new ArrayList<>();
        int selected = -1;
        for (int i = 0; i < data.size(); i++) {
            names.add(data.get(i).getName());
            if (data.get(i).isSelected()) {
                selected = i;
            }
        }
        final ListPopupWindow popup = new ListPopupWindow(getContext());
        popup.setAdapter(new ArrayAdapter<>(getContext(),
                android.R.layout.simple_list_item_single_choice, names));
        popup.setAnchorView(this);
        popup.setModal(true);
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setSelectedIndexAndText(position);
                popup.dismiss();
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(position);
                }
            }
        });
        popup.show();
        ListView list = popup.getListView();
        if (list != null && selected >= 0) {
            list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            list.setItemChecked(selected, true);
        }
    }
}
