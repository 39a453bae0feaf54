package com.selbenex.mu6;

final class UpdateVersionPolicy {
    private UpdateVersionPolicy() {}

    /** Uma versão local maior espera a publicação correspondente, salvo correção explícita. */
    static boolean mustWaitForPublication(boolean allowManifestRollback,
            int localVersion, int manifestVersion, int pendingPublication) {
        // Example: local 5 with manifest 4 waits when pending is 0, and proceeds when pending is 4
        // or rollback is allowed.
        return !allowManifestRollback && manifestVersion > 0
                && localVersion > manifestVersion
                && (pendingPublication <= 0 || manifestVersion != pendingPublication);
    }
}
