/*
 * Produces the MD5 digest of a string as lowercase hex, and main prints one sample hash.
 */
package net.melvetec;

import java.security.MessageDigest;

public class KeyMaker {

	public static void main(String[] args) {		
		System.out.println(makeHash("pass"));

	}
	public  static String makeHash (String key){
		String keyMadeUp = null;
		try {
		    MessageDigest md = MessageDigest.getInstance("MD5");

		    md.update(key.getBytes());
		    // ダイジェストを計算
		    byte[] digest = md.digest();

		    int[] tmp = new int[digest.length];
		    
		    StringBuilder sb = new StringBuilder();

		    for(int i=0; i<digest.length; i++) { 
		    	// Masking maps each byte to 0–255, so 0x0a becomes 10 and is padded to "0a". The
		    	// result is 32 hex characters, or null if hashing throws.
		    	tmp[i]=digest[i]&0xff;
		    	if(tmp[i]<=0xf) sb.append("0");
		    	sb.append(Integer.toHexString(tmp[i]));
		    }
		    keyMadeUp = sb.toString();

		}catch(Exception e) {
		}
		return keyMadeUp;
	}

}
