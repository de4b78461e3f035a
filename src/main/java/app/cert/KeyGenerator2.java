package app.cert;

public interface KeyGenerator2 {

    void generateKey(String alg, String bitLen);
}
