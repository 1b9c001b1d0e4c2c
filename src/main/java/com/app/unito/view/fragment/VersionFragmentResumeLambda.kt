package com.app.unito.view.fragment

/**
 * Step of a Wi-Fi OTA session that runs on the main thread. Its host is the socket reader of the
 * session, whose host is the session, whose host is the fragment.
 */
internal class VersionFragmentResumeLambda(val host: Reader) {

    /**
     * Each class holds only its host, one level up the chain.
     */
    internal class Reader(val host: Session)

    internal class Session(val host: VersionFragment)
}
