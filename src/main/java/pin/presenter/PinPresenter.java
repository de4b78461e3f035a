/*
 * Contract for loading, setting and verifying the no-PIN period and PIN.
 */
package pin.presenter;

public interface PinPresenter {

    void getNoPin();

    void setNoPin(int period, String pin);

    void verifyPin(String pin);
}
