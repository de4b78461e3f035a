/*
 * Holds one key pair and its algorithm name as strings; the fields are package-private, so classes
 * in this package can also read them directly.
 */
package com.prinevia.suremobilekey.struct;

public class KeyInfo {
    String pubk, prik, alg;

    public String getAlg() {
        return alg;
    }

    public String getPrik() {
        return prik;
    }

    public String getPubk() {
        return pubk;
    }

    public void setAlg(String alg) {
        this.alg = alg;
    }

    public void setPrik(String prik) {
        this.prik = prik;
    }

    public void setPubk(String pubk) {
        this.pubk = pubk;
    }
}
