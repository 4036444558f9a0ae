/*
 * Owns the ADB key pair and the life of the background logcat task. The constructor restores an
 * RSA key pair from preferences, or makes and saves a new one, and stores it in a static field
 * that LogcatTask reads when it starts. A controller must therefore be built before any task runs.
 * start and stop keep at most one task per controller.
 */
package mobi.allalix.refreshrate.a;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import mobi.allalix.refreshrate.b.AppPreferences;

public class LogcatController {
    /**
     * Static so LogcatTask can read it without a reference; each new controller overwrites it.
     */
    static KeyPair keyPair;
    private LogcatTask task;
    private RateListener listener;
    private AppPreferences prefs = AppPreferences.getInstance();

    public LogcatController(final RateListener listener) throws NoSuchAlgorithmException, InvalidKeySpecException {
        this.listener = listener;

        KeyPair tempPair;

        String pubKey = prefs.getPublicKey();
        String privKey = prefs.getPrivateKey();

        // Keys are Base64 of the standard encodings, X.509 for the public key and PKCS#8 for the
        // private key, the same form the else branch saves.
        if(pubKey!= null && privKey != null){

            KeyFactory publicKeyFactory = KeyFactory.getInstance("RSA");
            PublicKey pubKeyObject = publicKeyFactory.generatePublic(
                    new X509EncodedKeySpec(Base64.decode(pubKey, Base64.DEFAULT)));

            KeyFactory privateKeyFactory = KeyFactory.getInstance("RSA");
            PrivateKey privKeyObject = privateKeyFactory.generatePrivate(
                    new PKCS8EncodedKeySpec(Base64.decode(privKey, Base64.DEFAULT)));
            tempPair = new KeyPair(pubKeyObject, privKeyObject);

        }else{

            KeyPairGenerator keygen = KeyPairGenerator.getInstance("RSA");
            // A 2048-bit RSA pair is saved so later constructions reuse it instead of generating
            // another.
            keygen.initialize(2048);
            tempPair = keygen.generateKeyPair();

            prefs.setPublicKey(Base64.encodeToString(tempPair.getPublic().getEncoded(), Base64.DEFAULT));
            prefs.setPrivateKey(Base64.encodeToString(tempPair.getPrivate().getEncoded(), Base64.DEFAULT));


        }

        keyPair = tempPair;

    }

    public void start() {
        // Stopping first cancels any earlier task before the new one is created.
        stop();
        task = new LogcatTask(listener);
        task.execute();
    }

    public void stop() {
        if (task != null) {
            // cancel(true) interrupts the worker, and readLogcat then closes the connection.
            task.cancel(true);
            task = null;
        }
    }
}
