// Stand-in for the Triton Digital mobile SDK's AdLoader (the SDK is not served here). There is no
// ad server, so nothing loads. b is the pending load (shrunk build's name).
package com.tritondigital.ads;

import java.util.concurrent.Future;

public class AdLoader {
    public Future<?> b;

    public void load(String adRequest) {
    }
}
