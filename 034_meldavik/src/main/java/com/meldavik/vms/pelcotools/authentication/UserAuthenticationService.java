package com.meldavik.vms.pelcotools.authentication;

import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Condition;
import com.meldavik.vms.pelcotools.api.ChangeStreamRequestManager;
import com.meldavik.vms.pelcotools.api.DataStoreManager;
import com.meldavik.vms.pelcotools.api.UserAuthenticationManager;
import com.meldavik.vms.pelcotools.db.types.UserDbObject;
import com.meldavik.vms.pelcotools.grpc.LoginRequest;
import com.meldavik.vms.pelcotools.grpc.LoginResponse;
import com.meldavik.vms.pelcotools.grpc.LogoutRequest;
import com.meldavik.vms.pelcotools.grpc.LogoutResponse;
import com.meldavik.vms.pelcotools.grpc.UpdateLocalConfigRequest;
import com.meldavik.vms.pelcotools.handlers.GrpcConfig;
import com.meldavik.vms.util.osgi.ConfigUtil;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Optional;
import java.util.UUID;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs tool users in and out. A user is stored with a random salt and, as auth id, the PBKDF2 key
 * of the password with that salt. The first login, while no user is stored, creates the user with
 * the credentials given; after that only those credentials log in. Each login opens a session
 * whose random auth token the client sends with every call.
 */
@Component
@Condition(target = ConfigUtil.class, method = "configExists", args = GrpcConfig.CONFIG_NAME)
public class UserAuthenticationService implements UserAuthenticationManager {
    private static final Logger LOG = LoggerFactory.getLogger(UserAuthenticationService.class);

    private static final String KEY_ALGORITHM = "PBKDF2WithHmacSHA512";
    private static final int KEY_ITERATIONS = 10_000;
    private static final int KEY_BITS = 512;
    private static final int SALT_BYTES = 16;

    private final DataStoreManager dataStoreManager;
    private final ChangeStreamRequestManager changeStreamManager;
    private final UserSessionManager sessions = UserSessionManager.INSTANCE;
    private final SecureRandom random = new SecureRandom();

    @Inject
    public UserAuthenticationService(DataStoreManager dataStoreManager,
            ChangeStreamRequestManager changeStreamManager) {
        this.dataStoreManager = dataStoreManager;
        this.changeStreamManager = changeStreamManager;
    }

    @Override
    public synchronized boolean loginRequest(LoginRequest request, StreamObserver<LoginResponse> responseObserver) {
        Optional<UserDbObject> user = authenticate(request.getUsername(), request.getPassword());
        if (!user.isPresent()) {
            LOG.info("Login refused for user '{}'", request.getUsername());
            responseObserver.onError(Status.UNAUTHENTICATED.withDescription("Invalid credentials").asException());
            return false;
        }
        String authToken = UUID.randomUUID().toString();
        sessions.add(new UserSession(authToken, user.get().getUserId().get(), request.getClientName()));
        LOG.info("User '{}' logged in from {}", request.getUsername(), request.getClientName());
        responseObserver.onNext(LoginResponse.newBuilder().setAuthToken(authToken).build());
        responseObserver.onCompleted();
        return true;
    }

    private Optional<UserDbObject> authenticate(String userName, String password) {
        if (Strings.isNullOrEmpty(userName) || Strings.isNullOrEmpty(password)) {
            return Optional.empty();
        }
        Optional<UserDbObject> user = dataStoreManager.getUserInfo(userName);
        if (user.isPresent()) {
            return matches(user.get(), password) ? user : Optional.empty();
        }
        if (!dataStoreManager.getUsers().isEmpty()) {
            return Optional.empty();
        }
        String salt = newSalt();
        dataStoreManager.insertUserCredentials(UserDbObject.builder()
                .userName(userName)
                .salt(salt)
                .authId(authId(password, salt))
                .build());
        LOG.info("Created the tool user '{}'", userName);
        return dataStoreManager.getUserInfo(userName);
    }

    @Override
    public void logoutRequest(LogoutRequest request, StreamObserver<LogoutResponse> responseObserver) {
        sessions.remove(request.getAuthToken());
        changeStreamManager.unSubscribe(request.getAuthToken());
        responseObserver.onNext(LogoutResponse.getDefaultInstance());
        responseObserver.onCompleted();
    }

    @Override
    public boolean validateUser(String sessionId) {
        return sessions.get(sessionId).isPresent();
    }

    @Override
    public Optional<UserDbObject> getUser(String sessionId) {
        return sessions.get(sessionId).flatMap(session -> dataStoreManager.getUserByID(session.getUserId()));
    }

    @Override
    public Optional<UserSession> getUserSession(String sessionId) {
        return sessions.get(sessionId);
    }

    /**
     * Sets the user's new password (and name, when given) and replaces the session's auth token,
     * which is returned; the user's change stream moves to the new token.
     */
    @Override
    public synchronized String updateUser(UpdateLocalConfigRequest request) {
        String oldToken = request.getAuthToken();
        UserSession session = sessions.get(oldToken)
                .orElseThrow(() -> new SecurityException("No session for the auth token."));
        UserDbObject user = dataStoreManager.getUserByID(session.getUserId())
                .orElseThrow(() -> new SecurityException("No user present for the auth token."));
        String password = request.getPassword().getValue();
        String userName = request.hasUsername() ? request.getUsername().getValue() : user.getUserName();
        if (Strings.isNullOrEmpty(password) || Strings.isNullOrEmpty(userName)) {
            throw new IllegalArgumentException("User name and password must not be empty.");
        }
        if (userName.equals(user.getUserName()) && matches(user, password)) {
            throw new CredentialUnchangedException("The new credentials are the same as the current ones.");
        }
        // The store writes the user name and auth id only, so the new key is made with the stored salt.
        dataStoreManager.updateUserCredentials(UserDbObject.builder(user)
                .userName(userName)
                .authId(authId(password, user.getSalt()))
                .build());

        String newToken = UUID.randomUUID().toString();
        sessions.remove(oldToken);
        sessions.add(new UserSession(newToken, session.getUserId(), session.getClientName()));
        changeStreamManager.changeAuthToken(oldToken, newToken);
        LOG.info("Credentials of user '{}' changed", userName);
        return newToken;
    }

    private boolean matches(UserDbObject user, String password) {
        // Compared in constant time so the time taken tells nothing about the stored key.
        return MessageDigest.isEqual(authId(password, user.getSalt()).getBytes(StandardCharsets.UTF_8),
                user.getAuthId().getBytes(StandardCharsets.UTF_8));
    }

    private String newSalt() {
        byte[] salt = new byte[SALT_BYTES];
        random.nextBytes(salt);
        return Base64.getEncoder().encodeToString(salt);
    }

    private static String authId(String password, String salt) {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), Base64.getDecoder().decode(salt), KEY_ITERATIONS,
                KEY_BITS);
        try {
            return Base64.getEncoder().encodeToString(
                    SecretKeyFactory.getInstance(KEY_ALGORITHM).generateSecret(spec).getEncoded());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        } finally {
            spec.clearPassword();
        }
    }
}
