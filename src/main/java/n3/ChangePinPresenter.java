package n3;

public interface ChangePinPresenter {

    /**
     * Changes the PIN on the key server from oldPin (the first entry) to newPin (the second).
     */
    void changePin(String oldPin, String newPin);
}
