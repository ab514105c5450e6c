package com.syvaria.phone;

/**
 * A free call placed through the free-call service.
 */
public class FreeCall {
    /** Told once how the call went: 1 ok, negative codes for the failures (see FreeCallManager). */
    public interface ICallback {
        void onResult(int resultCode);
    }
}
