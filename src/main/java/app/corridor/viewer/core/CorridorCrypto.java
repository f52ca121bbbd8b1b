/*
 * Static helpers for authenticated peer sessions built on P-256 keys, which are exchanged as raw
 * 65-byte points and parsed back into keys. Hello messages are signed over a context-prefixed
 * transcript, and the DER signature is converted to a fixed 64-byte r‖s. ECDH secrets go through
 * HMAC-based HKDF steps to give two 32-byte keys per session or meeting, which then feed Channel
 * (strictly ordered counter nonces) or BroadcastSealer. fingerprint and shortAuthString turn raw
 * keys into strings people can compare, and passwordVerifier stretches a password with a salt tied
 * to the session. Every derivation starts with its own context label, so an output made for one
 * purpose never matches an input made for another.
 */
package app.corridor.viewer.core;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Session crypto: P-256 identities, ECDSA hello signatures in IEEE P1363
 * form (fixed r‖s), HKDF-derived AES-GCM channels, a PBKDF2 password
 * verifier, short authentication strings and meeting keys.
 */
public final class CorridorCrypto {
    private CorridorCrypto() {
    }

    /**
     * Always UTF-8, so both peers hash identical bytes for the same string.
     */
    public static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * URL-safe alphabet without padding, the form b64d expects.
     */
    public static String b64e(byte[] b) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    public static byte[] b64d(String s) {
        return Base64.getUrlDecoder().decode(s);
    }

    /**
     * Adds no length prefixes, so callers rely on "|" separators or fixed-length parts to keep
     * boundaries unambiguous.
     */
    public static byte[] concat(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts) {
            n += p.length;
        }
        byte[] r = new byte[n];
        int o = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, r, o, p.length);
            o += p.length;
        }
        return r;
    }

    public static KeyPair newKeyPair() throws GeneralSecurityException {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        return g.generateKeyPair();
    }

    /** Raw 65-byte uncompressed point. */
    public static byte[] publicRaw(ECPublicKey k) {
        byte[] out = new byte[65];
        // 0x04 marks the uncompressed SEC1 form; X and Y each fill exactly 32 bytes after it.
        out[0] = 0x04;
        fixed32(k.getW().getAffineX(), out, 1);
        fixed32(k.getW().getAffineY(), out, 33);
        return out;
    }

    /** Parse a raw 65-byte point into a key on the P-256 curve. */
    public static ECPublicKey publicFromRaw(byte[] raw, ECParameterSpec spec)
            throws GeneralSecurityException {
        // Compressed points (prefix 0x02 or 0x03) and wrong lengths are rejected before parsing;
        // spec must be the P-256 parameters supplied by the caller.
        if (raw.length != 65 || raw[0] != 0x04) {
            throw new GeneralSecurityException("not an uncompressed P-256 point");
        }
        // Signum 1 reads the bytes as unsigned, so a coordinate whose first byte is 0x80 or higher
        // does not turn negative.
        ECPoint point = new ECPoint(
                new BigInteger(1, Arrays.copyOfRange(raw, 1, 33)),
                new BigInteger(1, Arrays.copyOfRange(raw, 33, 65)));
        return (ECPublicKey) KeyFactory.getInstance("EC")
                .generatePublic(new ECPublicKeySpec(point, spec));
    }

    /** Restore a key pair from PKCS#8 private and X.509 public DER. */
    public static KeyPair loadKeyPair(byte[] pkcs8, byte[] x509)
            throws GeneralSecurityException {
        KeyFactory kf = KeyFactory.getInstance("EC");
        return new KeyPair(
                kf.generatePublic(new X509EncodedKeySpec(x509)),
                kf.generatePrivate(new PKCS8EncodedKeySpec(pkcs8)));
    }

    /**
     * toByteArray is big-endian two's complement, so it may be 33 bytes with a leading 0x00 or
     * shorter than 32. Copying the last ≤32 bytes right-aligned handles both cases. Example: a
     * 31-byte value fills off+1 to off+31 and relies on out[off] already being zero.
     */
    private static void fixed32(BigInteger v, byte[] out, int off) {
        byte[] b = v.toByteArray();
        int copy = Math.min(b.length, 32);
        System.arraycopy(b, b.length - copy, out, off + 32 - copy, copy);
    }

    /** Raw ECDH shared secret. */
    public static byte[] ecdh(PrivateKey priv, ECPublicKey peer)
            throws GeneralSecurityException {
        KeyAgreement ka = KeyAgreement.getInstance("ECDH");
        ka.init(priv);
        ka.doPhase(peer, true);
        // Returns the unhashed ECDH output, which deriveKeys and deriveMeetingKeys then pass
        // through HMAC extraction.
        return ka.generateSecret();
    }

    /** SHA-256 of the 65-byte point, first 16 hex digits as "WWWW-XXXX-YYYY-ZZZZ". */
    public static String fingerprint(byte[] publicRaw) throws GeneralSecurityException {
        // 16 hex digits keep 64 bits of the hash, shown in four upper-case groups.
        String h = hex(MessageDigest.getInstance("SHA-256").digest(publicRaw)).toUpperCase();
        h = h.substring(0, 16);
        return h.substring(0, 4) + "-" + h.substring(4, 8) + "-"
                + h.substring(8, 12) + "-" + h.substring(12, 16);
    }

    public static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // b & 0xFF stops negative bytes from formatting as "ffffff80"; each byte gives exactly
            // two lower-case digits.
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    /** ECDSA over hello context ‖ sigId ‖ "|" ‖ transcript, returned as raw r‖s. */
    public static byte[] signHello(PrivateKey key, String sigId, byte[] transcript)
            throws GeneralSecurityException {
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initSign(key);
        s.update(concat(HELLO_CONTEXT, bytes(sigId), bytes("|"), transcript));
        // JCA returns DER of varying length; converting it to raw r‖s gives both peers a fixed 64
        // bytes.
        return derToRaw(s.sign());
    }

    /** DER-encoded ECDSA signature to fixed 64-byte r‖s. */
    static byte[] derToRaw(byte[] der) throws GeneralSecurityException {
        // SEQUENCE { INTEGER r, INTEGER s }
        int pos = 2;
        // pos 2 skips the SEQUENCE tag and a short-form length; in long form der[1] & 0x7F is the
        // count of length bytes to skip as well.
        if ((der[1] & 0x80) != 0) {
            pos = 2 + (der[1] & 0x7F);
        }
        byte[] out = new byte[64];
        for (int i = 0; i < 2; i++) {
            if (der[pos] != 0x02) {
                throw new GeneralSecurityException("bad signature encoding");
            }
            int len = der[pos + 1];
            // An INTEGER whose top bit is set carries a leading 0x00, giving 33 bytes, and fixed32
            // drops it.
            fixed32(new BigInteger(1, Arrays.copyOfRange(der, pos + 2, pos + 2 + len)),
                    out, i * 32);
            pos += 2 + len;
        }
        return out;
    }

    public static final int PROTOCOL_VERSION = 1;

    /** PBKDF2-HMAC-SHA256 iterations for the password verifier. */
    private static final int PBKDF2_ITERATIONS = 150_000;

    /**
     * Each derivation gets its own label, so identical inputs hashed for different purposes never
     * collide.
     */
    private static final byte[] KDF_CONTEXT = bytes("remotedesk/v1/keys|");
    private static final byte[] VERIFIER_CONTEXT = bytes("remotedesk/v1/password|");
    private static final byte[] SAS_CONTEXT = bytes("remotedesk/v1/sas|");
    private static final byte[] HELLO_CONTEXT = bytes("remotedesk/v1/hello|");
    private static final byte[] MEET_CONTEXT = bytes("corridor/v1/meet|");

    private static byte[] hmac(byte[] key, byte[]... parts) throws GeneralSecurityException {
        Mac m = Mac.getInstance("HmacSHA256");
        m.init(new SecretKeySpec(key, "HmacSHA256"));
        for (byte[] p : parts) {
            m.update(p);
        }
        return m.doFinal();
    }

    public static byte[] passwordVerifier(String password, String sessionId)
            throws GeneralSecurityException {
        Mac m = Mac.getInstance("HmacSHA256");
        m.init(new SecretKeySpec(bytes(password), "HmacSHA256"));
        m.update(concat(VERIFIER_CONTEXT, bytes(sessionId)));
        // This is PBKDF2-HMAC-SHA256 for a single block: the salt is VERIFIER_CONTEXT‖sessionId,
        // INT(1) is appended for U1, each later U is the HMAC of the previous one, and every U is
        // XORed into T. The result is 32 bytes, and the same password gives a different verifier
        // in each session.
        byte[] u = m.doFinal(new byte[] {0, 0, 0, 1});
        byte[] t = u.clone();
        for (int i = 1; i < PBKDF2_ITERATIONS; i++) {
            u = m.doFinal(u);
            for (int j = 0; j < t.length; j++) {
                t[j] ^= u[j];
            }
        }
        return t;
    }

    /** HKDF-SHA256 giving two 32-byte keys; the salt defaults to 32 zero bytes. */
    public static byte[][] deriveKeys(byte[] shared, byte[] hostEph, String sid,
            byte[] pubHost, byte[] pubViewer) throws GeneralSecurityException {
        // With no host ephemeral key, the salt is 32 zero bytes, the HKDF default for a missing
        // salt.
        byte[] salt = hostEph != null ? hostEph : new byte[32];
        byte[] info = concat(KDF_CONTEXT, bytes(sid), bytes("|"), pubHost, pubViewer);
        // HKDF-Extract: PRK = HMAC(salt, shared).
        byte[] prk = hmac(salt, shared);
        // HKDF-Expand: T(1) = HMAC(PRK, info‖0x01) and T(2) = HMAC(PRK, T(1)‖info‖0x02); the
        // caller decides which key serves which direction.
        byte[] first = hmac(prk, info, new byte[] {1});
        return new byte[][] {
                first,
                hmac(prk, first, info, new byte[] {2}) };
    }

    /** Short authentication string: six decimal digits from SHA-256 over both raw keys. */
    public static String shortAuthString(byte[] hostRaw, byte[] viewerRaw)
            throws GeneralSecurityException {
        byte[] h = MessageDigest.getInstance("SHA-256")
                .digest(concat(SAS_CONTEXT, hostRaw, viewerRaw));
        // The first 4 bytes are read big-endian as unsigned and reduced mod 10^6. Example:
        // 0x000F4241 = 1000001 gives 1, shown as "000 001".
        long code = ((ByteBuffer.wrap(h, 0, 4).getInt()) & 0xFFFFFFFFL) % 1_000_000L;
        return String.format("%03d %03d", code / 1000, code % 1000);
    }

    /** Meetings use their own KDF context and a "meet:<meetingCode>:<aid>" signature id. */
    public static String meetingSigId(String meetingCode, String aid) {
        // Used as the sigId for signHello, so meeting hellos sign a transcript distinct from
        // ordinary session hellos.
        return "meet:" + meetingCode + ":" + aid;
    }

    public static byte[][] deriveMeetingKeys(byte[] shared, String meetingCode,
            String aid, byte[] pubHost, byte[] pubGuest) throws GeneralSecurityException {
        byte[] info = concat(MEET_CONTEXT,
                bytes(meetingCode + "|" + aid + "|"), pubHost, pubGuest);
        // Unlike deriveKeys, the salt here is always 32 zero bytes, and the attendee id goes
        // into info as text.
        byte[] prk = hmac(new byte[32], shared);
        byte[] first = hmac(prk, info, new byte[] {1});
        return new byte[][] {
                first,
                hmac(prk, first, info, new byte[] {2}) };
    }

    /** AES-GCM sealer for broadcasts. 96-bit nonce = 1(4) ‖ counter(8), starting at 1. */
    public static final class BroadcastSealer {
        private final SecretKeySpec key;
        private long counter;

        public BroadcastSealer(byte[] authKey) {
            key = new SecretKeySpec(authKey, "AES");
        }

        public synchronized byte[] seal(byte[] plaintext) throws GeneralSecurityException {
            // The prefix 1 differs from Channel's 0, and pre-increment makes the first counter 1.
            // synchronized gives concurrent callers distinct nonces. The output is
            // nonce‖ciphertext‖16-byte tag.
            byte[] nonce = ByteBuffer.allocate(12).putInt(1).putLong(++counter).array();
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, nonce));
            return concat(nonce, c.doFinal(plaintext));
        }
    }

    /** AES-GCM channel. 96-bit nonce = zeros(4) ‖ counter(8, big-endian).
     *  Records must arrive in order; anything else is rejected. */
    public static final class Channel {
        private final SecretKeySpec send;
        private final SecretKeySpec receive;
        /**
         * Both counters start at 0, so the first record in each direction uses nonce counter 0.
         */
        private long sent;
        private long received;

        public Channel(byte[] sendKey, byte[] receiveKey) {
            send = new SecretKeySpec(sendKey, "AES");
            receive = new SecretKeySpec(receiveKey, "AES");
        }

        private static byte[] nonce(long counter) {
            return ByteBuffer.allocate(12).putInt(0).putLong(counter).array();
        }

        public synchronized byte[] seal(byte[] plaintext) throws GeneralSecurityException {
            byte[] n = nonce(sent++);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, send, new GCMParameterSpec(128, n));
            return concat(n, c.doFinal(plaintext));
        }

        public synchronized byte[] open(byte[] record) throws GeneralSecurityException {
            // A record needs at least a 12-byte nonce and a 16-byte tag.
            if (record.length < 12 + 16) {
                throw new GeneralSecurityException("record too short");
            }
            byte[] n = Arrays.copyOfRange(record, 0, 12);
            // the nonce IS the counter: a reordered or replayed record has
            // the wrong nonce and fails here before GCM even looks at it
            if (!Arrays.equals(n, nonce(received))) {
                throw new GeneralSecurityException("record out of order or replayed");
            }
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, receive, new GCMParameterSpec(128, n));
            byte[] pt = c.doFinal(record, 12, record.length - 12);
            // Incremented only after GCM authentication succeeds, so a forged or corrupted record
            // leaves the counter unchanged and the next genuine record is still accepted.
            received++;
            return pt;
        }
    }

}
