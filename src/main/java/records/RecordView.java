package records;

import app.base.BaseView;

/**
 * The records screen: the list changed, or a message to show.
 */
public interface RecordView extends BaseView {

    void showMessage(String message);

    void onDataChanged();
}
