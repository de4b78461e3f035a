/*
 * Loads the user's records with the getRecords command and keeps them in one list that this
 * presenter owns. loadRecords sends the stored Token through KeyRequestApiImpl. On a "0" reply it
 * replaces the list's contents and then calls onDataChanged; errors only produce a message.
 * getRecords returns that same list, so whoever shows it sees each reload without being handed a
 * new list.
 */
package records;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.prinevia.suremobilekey.struct.RtInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.callback.ResultCallback;
import app.device.PrefsHelper;
import app.rtinfo.KeyRequestApi;
import app.rtinfo.KeyRequestApiImpl;
import app.task.TaskManager;
import io.reactivex.disposables.Disposable;

/**
 * getRecords: the records, newest first (time, type "auth"|"sign", appId, appCode, content,
 * result "0" signed, "1" rejected, "2" bad signature). The list is filled in place by
 * loadRecords, which then tells the view.
 */
public class RecordPresenterImpl implements RecordPresenter {
    private RecordView view;
    private TaskManager taskManager;
    private KeyRequestApi httpClient;
    /**
     * This list is final and never reassigned: reloads change only its contents.
     */
    private final List<Map<String, String>> records = new ArrayList<>();

    public RecordPresenterImpl(RecordView view) {
        this.view = view;
        taskManager = new TaskManager();
        httpClient = new KeyRequestApiImpl();
    }

    public List<Map<String, String>> getRecords() {
        return records;
    }

    @Override
    public void loadRecords() {
        Map<String, String> params = new HashMap<>();
        params.put("CMD", "getRecords");
        params.put("Token", PrefsHelper.getToken(view.getContext()));
        Disposable disposable = httpClient.requestRtInfo(params, new ResultCallback<RtInfo>() {
            @Override
            public void onSuccess(RtInfo rtInfo) {
                // On any code other than "0" the old records stay as they were.
                if (!"0".equals(rtInfo.getCode())) {
                    view.showMessage(rtInfo.getMsg());
                    return;
                }
                List<Map<String, String>> list = JSON.parseObject(rtInfo.getData(),
                        new TypeReference<List<Map<String, String>>>() {
                        });
                // Clearing first makes each load a replacement, so two loads of 5 records leave 5,
                // not 10. A null parse result leaves the list empty.
                records.clear();
                if (list != null) {
                    records.addAll(list);
                }
                // This is called only after the list is updated, so the view reads the new
                // contents.
                view.onDataChanged();
            }

            @Override
            public void onFailure() {
                // A network failure leaves the current records in place.
                view.showMessage("网络请求错误");
            }
        });
        taskManager.add(disposable);
    }
}
