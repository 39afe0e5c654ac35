/*
 * Stand-in for the Firebase Authentication client (a sign-in service, not served by any registry): e-mail and
 * password accounts kept in the replacement database under authAccounts/<uid> {email, password}; password reset
 * requests are recorded under authPasswordResets/<push id> {email, time} and no mail is sent. The signed-in user
 * lives as long as the process.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static FirebaseAuth instance;
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public String getUid() {
        return currentUser == null ? null : currentUser.getUid();
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        // Empty fields give a failed task here; the real client throws IllegalArgumentException at
        // once for an empty email or password.
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
            return Tasks.forException(new Exception("The email and the password must not be empty."));
        }
        if (findUid(email) != null) {
            return Tasks.forException(new Exception("An account with this email address exists already."));
        }
        String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 28);
        Map<String, Object> account = new HashMap<>();
        account.put("email", email);
        account.put("password", password);
        accounts().child(uid).setValue(account);
        return signedIn(uid);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        String uid = findUid(email);
        if (uid == null) {
            return Tasks.forException(new Exception("No account is registered with this email address."));
        }
        if (!String.valueOf(account(uid).get("password")).equals(password)) {
            return Tasks.forException(new Exception("The password is wrong."));
        }
        return signedIn(uid);
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        if (findUid(email) == null) {
            return Tasks.forException(new Exception("No account is registered with this email address."));
        }
        Map<String, Object> request = new HashMap<>();
        request.put("email", email);
        request.put("time", System.currentTimeMillis());
        FirebaseDatabase.getInstance().getReference("authPasswordResets").push().setValue(request);
        return Tasks.forResult(null);
    }

    public void signOut() {
        currentUser = null;
    }

    /**
     * Does nothing, since this stub keeps no listeners; the real client stops calling the given
     * listener.
     */
    public void removeAuthStateListener(AuthStateListener listener) {
    }

    private Task<AuthResult> signedIn(String uid) {
        currentUser = new FirebaseUser(uid);
        // The task is already complete when returned; the real client's task completes only after
        // the server answers.
        return Tasks.forResult((AuthResult) new AuthResult() {
        });
    }

    private static com.google.firebase.database.DatabaseReference accounts() {
        return FirebaseDatabase.getInstance().getReference("authAccounts");
    }

    private static Map<String, Object> account(String uid) {
        return (Map<String, Object>) FirebaseDatabase.getInstance().readNow("authAccounts/" + uid);
    }

    private static String findUid(String email) {
        Object all = FirebaseDatabase.getInstance().readNow("authAccounts");
        if (email == null || !(all instanceof Map)) return null;
        for (Map.Entry<String, Object> e : ((Map<String, Object>) all).entrySet()) {
            if (email.equalsIgnoreCase(String.valueOf(((Map<String, Object>) e.getValue()).get("email")))) return e.getKey();
        }
        return null;
    }
}
