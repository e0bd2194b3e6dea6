/*
 * Splits a work key into threshold shares and rebuilds it, working byte by byte in GF(256) with
 * log and antilog tables that the static block builds once. The splitting constructor draws one
 * random polynomial per key byte, with that byte as the constant term. getRandomX hands out
 * distinct x values, and getRandomSubKey evaluates every polynomial at one x to form a share. The
 * static combine interpolates the shares at x = 0 to recover the key.
 */
package kd.bos.mc.utils;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 数据密钥门限拆分(Shamir 秘密共享，GF(256) 上逐字节计算)
 * 按存储方案(mc_kms_save)的门限值 door 拆分工作密钥：任意 door 个子密钥可还原工作密钥
 */
public class DataKeySaveHelper {

    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * The table is doubled to 510 entries so mul and div can index LOG sums without a modulo: LOG
     * values lie in 0..254, so mul reaches at most index 508 and div at most index 509.
     */
    private static final int[] EXP = new int[510];
    private static final int[] LOG = new int[256];

    static {
        int v = 1;
        for (int i = 0; i < 255; i++) {
            EXP[i] = v;
            LOG[v] = i;
            // v * 3，模多项式 x^8 + x^4 + x^3 + x + 1
            v ^= (v << 1) ^ ((v & 0x80) != 0 ? 0x11b : 0);
        }
        for (int i = 255; i < EXP.length; i++) {
            EXP[i] = EXP[i - 255];
        }
    }

    /**
     * 存储方案
     */
    private final DynamicObject sc;

    /**
     * 每个字节的多项式系数，[i][0] 为工作密钥第 i 个字节
     */
    private byte[][] coefficients;

    private final Set<Integer> usedX = new HashSet<>();

    /**
     * 用于还原
     */
    public DataKeySaveHelper(DynamicObject sc) {
        this.sc = sc;
    }

    /**
     * 用于拆分
     *
     * @param secret 工作密钥
     */
    public DataKeySaveHelper(DynamicObject sc, byte[] secret) {
        this.sc = sc;
        int door = sc.getInt("door");
        // Each key byte gets door coefficients, which is a polynomial of degree door - 1; with
        // door = 3, any 3 shares determine it.
        this.coefficients = new byte[secret.length][door];
        for (int i = 0; i < secret.length; i++) {
            RANDOM.nextBytes(coefficients[i]);
            coefficients[i][0] = secret[i];
        }
    }

    public DynamicObject getSc() {
        return sc;
    }

    /**
     * @return 未使用过的随机 x 值(1-255)
     */
    public int getRandomX() {
        int x;
        do {
            // The range is 1..255, and 0 is excluded because evaluating at 0 returns coefficient
            // [i][0], the key byte itself; usedX makes each x distinct within one helper.
            x = RANDOM.nextInt(255) + 1;
        } while (!usedX.add(x));
        return x;
    }

    /**
     * @return x 对应的子密钥
     */
    public byte[] getRandomSubKey(int x) {
        // Needs the splitting constructor, because only that constructor fills coefficients.
        byte[] subKey = new byte[coefficients.length];
        for (int i = 0; i < coefficients.length; i++) {
            byte[] coef = coefficients[i];
            int y = 0;
            // Horner evaluation from the highest coefficient down, with XOR as GF(256) addition.
            for (int j = coef.length - 1; j >= 0; j--) {
                y = mul(y, x) ^ (coef[j] & 0xff);
            }
            subKey[i] = (byte) y;
        }
        return subKey;
    }

    /**
     * 用子密钥(x -> 子密钥)还原工作密钥
     */
    public static byte[] combine(Map<Integer, byte[]> subKeys) {
        int length = subKeys.values().iterator().next().length;
        byte[] secret = new byte[length];
        for (Map.Entry<Integer, byte[]> e : subKeys.entrySet()) {
            int xi = e.getKey();
            // 拉格朗日基函数在 0 处的值
            int basis = 1;
            for (int xj : subKeys.keySet()) {
                if (xj != xi) {
                    basis = mul(basis, div(xj, xj ^ xi));
                }
            }
            byte[] y = e.getValue();
            for (int i = 0; i < length; i++) {
                secret[i] ^= (byte) mul(y[i] & 0xff, basis);
            }
        }
        return secret;
    }

    private static int mul(int a, int b) {
        return a == 0 || b == 0 ? 0 : EXP[LOG[a] + LOG[b]];
    }

    private static int div(int a, int b) {
        return a == 0 ? 0 : EXP[LOG[a] + 255 - LOG[b]];
    }
}
