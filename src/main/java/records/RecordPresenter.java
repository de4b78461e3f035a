package records;

/**
 * Loads the user's sign and authentication records from the key server.
 */
public interface RecordPresenter {

    void loadRecords();
}
