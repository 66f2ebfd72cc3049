package com.brinorel.mdeivy.wsrbe.ptkj.Rsa;

import android.content.Context;

public class RSAUtilForHaiwan {

    public static void SetUpAesSecret(Context aContext) {
        // The secret is a hidden resource that is not shipped, so there is nothing to set up.
    }
}
