/*
 * Gets the permissions that the data providers need. With all of them held it exits at once; else it
 * asks the session's Activity for the missing ones and holds until the caller un-pauses the
 * session after the answer. An abort here ends the session with Perms.
 */
package com.veldenia.smma.session.state;

import android.content.pm.PackageManager;

import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.session.ExitReason;
import com.veldenia.smma.session.RecognizerSession;
import com.veldenia.smma.session.dataprovider.RecognizerDataProvider;

import java.util.ArrayList;
import java.util.List;

public class GetPermissions<T extends MultiRecognizer, P extends SmmaParams<T>, C extends RecognizerSession<T, P, ?, C>>
        extends RecognizerSessionState<T, P, C> {
    public static final int REQUEST_PERMISSIONS = 1001;

    private final List<RecognizerDataProvider> _dataProviders;

    public GetPermissions(C session, List<RecognizerDataProvider> dataProviders) {
        super(session);
        _dataProviders = dataProviders;
    }

    @Override
    protected void onEnter() {
        String[] missing = getMissingPermissions();
        if (missing.length == 0) {
            exit(ExitReason.None);
        } else {
            _session.getContext().requestPermissions(missing, REQUEST_PERMISSIONS);
        }
    }

    @Override
    public void unPause() {
        exit(getMissingPermissions().length == 0 ? ExitReason.None : ExitReason.Perms);
    }

    @Override
    public void abortAuthentication(ExitReason reason) {
        exit(ExitReason.Perms);
    }

    private String[] getMissingPermissions() {
        List<String> missing = new ArrayList<>();
        for (RecognizerDataProvider provider : _dataProviders) {
            for (String permission : provider.getRequiredPermissions()) {
                if (_session.getContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED
                        && !missing.contains(permission)) {
                    missing.add(permission);
                }
            }
        }
        return missing.toArray(new String[0]);
    }
}
