/*
 * Produces a Base64 RSA signature over a caller's string with a private key held in BuildConfig.
 * createSignatureToken decodes that PKCS#8 key, obtains an RSA KeyFactory and a SHA1withRSA
 * Signature, signs the UTF-8 bytes of the input and Base64-encodes the signature. Every call
 * decodes and parses the key again, and nothing is cached between calls.
 */
package net.garvotia.security;

import android.os.Build;
import android.support.annotation.NonNull;

import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import net.garvotia.BuildConfig;

/**
 * A signature token is created with {@link PrivateKeyFactory#createSignatureToken(String)}.
 */
public class PrivateKeyFactory {
	/**
	 * Fixes the encoding of the signed text so the same string yields the same signed bytes
	 * whatever the device default charset is.
	 */
	private static final Charset BODY_CHARSET = Charset.forName("UTF-8");

	private PrivateKey getPrivateKey()
			throws NoSuchAlgorithmException, Base64DecoderException, InvalidKeySpecException, NoSuchProviderException {
		KeyFactory      keyFactory      = getKeyFactory();
		byte[]          keyBytes        = Base64.decode(BuildConfig.GARVOTIA_TRAFFIC_API_KEY);
		PKCS8EncodedKeySpec keySpec         = new PKCS8EncodedKeySpec(keyBytes);

		return keyFactory.generatePrivate(keySpec);
	}

	private KeyFactory getKeyFactory() throws NoSuchAlgorithmException, NoSuchProviderException {
		// Below Android P the "BC" provider is named explicitly; from P on, the platform's default
		// provider is used.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.P ? KeyFactory.getInstance("RSA", "BC") : KeyFactory.getInstance("RSA");
	}

	@NonNull
	public String createSignatureToken(@NonNull final String key)
			throws InvalidKeySpecException, Base64DecoderException, NoSuchAlgorithmException, InvalidKeyException, SignatureException, NoSuchProviderException {
		PrivateKey privateKey = getPrivateKey();
		Signature sig = getSignatureInstance();

		sig.initSign(privateKey);
		sig.update(key.getBytes(BODY_CHARSET));

		// The raw signature bytes are Base64-encoded so the token can travel as a string.
		return Base64.encode(sig.sign());
	}

	private Signature getSignatureInstance() throws NoSuchAlgorithmException, NoSuchProviderException {
		// Same provider split as getKeyFactory, so the key and the signature come from matching
		// providers on each Android version.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.P ? Signature.getInstance("SHA1withRSA", "BC") : Signature.getInstance("SHA1withRSA");
	}
}
