package me.dalretia.text2voice.entity;

/**
 * Tokens from sign-in or refresh; expiresIn is the access token's lifetime in seconds.
 */
public class TokenInfo {

    private String accessToken;
    private String refreshToken;
    private long expiresIn;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public long getExpiresIn() {
        return expiresIn;
    }
}
