package push;

import com.prinevia.suremobilekey.struct.SignInfo;

import java.util.List;

import app.base.BaseView;

/**
 * What NotifyChecker reports to: the pending sign requests and notices, none, or a message.
 */
public interface NotifyView extends BaseView {

    void showMessage(String msg);

    void showSignNotifications(List<SignInfo> list);

    void onNoNewMessage();
}
