/*
 * Paillier encryption with g fixed at 2. generateKeys picks two random primes of nlen/2 bits each,
 * then derives n, n² and L = lcm(p-1, q-1). encrypt computes g^m · r^n mod n², and decrypt
 * reverses it using L and the inverse u.
 */
package app.sm2;

import java.math.BigInteger;
import java.security.SecureRandom;

import static java.math.BigInteger.ONE;

public class PaillierCipher {
    private BigInteger p;
    private BigInteger q;
    private BigInteger L;
    public BigInteger n;
    public BigInteger n2;
    private BigInteger g;
    private int nlen;
    /**
     * 密钥生成
     * @param nlen 须为2的倍数
     * @param certainty 素数判定的确定度
     */
    public PaillierCipher(int nlen, int certainty) {
        //密钥生成
        generateKeys(nlen,certainty);
    }

    /**
     * 解密
     */
    public BigInteger decrypt(BigInteger c){
        // u is the inverse mod n of (g^L mod n² − 1)/n, recomputed on every call.
        BigInteger u = (g.modPow(L, n2).subtract(ONE)).divide(n).modInverse(n);
        // The same step applied to c: ((c^L mod n² − 1)/n) · u mod n gives back m.
        return (c.modPow(L, n2).subtract(ONE)).divide(n).multiply(u).mod(n);
    }

    /**
     * 加密，产生随机加密
     * @param m m <n
     */
    public BigInteger encrypt(BigInteger m){
        // A fresh random r of nlen bits on each call, so encrypting the same m twice gives
        // different ciphertexts.
        BigInteger r = new BigInteger(nlen, new SecureRandom());
        return g.modPow(m, n2).multiply(r.modPow(n, n2)).mod(n2);
    }

    /**
     * 使用给定的比特长度与确定度生成密钥
     * @param nlen 须为2的倍数
     * @param certainty 素数判定的确定度
     */
    public void generateKeys(int nlen, int certainty){
        this.nlen=nlen;

        //随机选取素数p和q
        p = new BigInteger(this.nlen / 2, certainty, new SecureRandom());
        q = new BigInteger(this.nlen / 2, certainty, new SecureRandom());
        //计算n和n2
        this.n = p.multiply(q);
        n2 = n.multiply(n);
        //选定生成元
        g = new BigInteger("2");
        //计算L
        L = (p.subtract(ONE).multiply(q.subtract(ONE))).divide(p.subtract(ONE).gcd(q.subtract(ONE)));
        //对g验证
        if (g.modPow(L, n2).subtract(ONE).divide(n).gcd(n).intValue() != 1) {
            System.out.println("g is not good. Choose g again.");
            System.exit(1);
        }
    }

}
