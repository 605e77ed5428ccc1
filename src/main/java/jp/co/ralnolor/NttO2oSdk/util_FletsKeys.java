package jp.co.ralnolor.NttO2oSdk;

class util_FletsKeys {
    private native static String getKey();
    private native static String getIV();
    
    static {
    	// Must run before the block below, since static initializers run in source order.
    	System.loadLibrary("NttO2oSdk");
    } 
    

    public static byte[] KEY = null;
    public static String IV = null; 
    
    // Decodes the 32-character hex key from the native library into 16 bytes
    static{
    	IV = getIV();
    	String key = getKey();
    	KEY = new byte[16];
    	// getKey must return at least 32 characters, or substring throws; anything beyond is
    	// ignored.
    	for(int i = 0; i < KEY.length; ++i){
    		String seq = key.substring(i * 2, i * 2 + 2);
    		KEY[i] = (byte) Integer.parseInt(seq, 16);
    	}
    }
}
