package com.zalleno.dashboard;

public final class R {
    private R() {}
 
    public static final class drawable {
    	private drawable() {}
    	
     public static int app_icon = 0x7f010000;
    }
}
