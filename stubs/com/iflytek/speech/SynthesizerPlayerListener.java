// Stand-in for iFlytek speech (not served): the app passes null, so nothing is ever reported here.
package com.iflytek.speech;

public interface SynthesizerPlayerListener {
}
