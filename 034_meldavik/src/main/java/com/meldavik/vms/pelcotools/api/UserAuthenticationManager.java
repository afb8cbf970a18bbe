/*
 * Declares login, logout and session handling for users. loginRequest answers through its observer
 * and also returns a boolean. Later calls identify the caller by session id, either as a yes-or-no
 * check in validateUser or as an Optional UserSession. updateUser takes a local-config request and
 * returns a String.
 */
package com.meldavik.vms.pelcotools.api;

import com.meldavik.vms.pelcotools.authentication.UserSession;
import com.meldavik.vms.pelcotools.db.types.UserDbObject;
import com.meldavik.vms.pelcotools.grpc.LoginRequest;
import com.meldavik.vms.pelcotools.grpc.LoginResponse;
import com.meldavik.vms.pelcotools.grpc.LogoutRequest;
import com.meldavik.vms.pelcotools.grpc.LogoutResponse;
import com.meldavik.vms.pelcotools.grpc.UpdateLocalConfigRequest;

import io.grpc.stub.StreamObserver;

import java.util.Optional;

public interface UserAuthenticationManager {
    boolean loginRequest(LoginRequest request, StreamObserver<LoginResponse> responseObserver);

    void logoutRequest(LogoutRequest request, StreamObserver<LogoutResponse> responseObserver);

    boolean validateUser(String sessionId);

    Optional<UserDbObject> getUser(String userId);

    Optional<UserSession> getUserSession(String sessionId);

    String updateUser(UpdateLocalConfigRequest updateLocalConfigRequest);
}
