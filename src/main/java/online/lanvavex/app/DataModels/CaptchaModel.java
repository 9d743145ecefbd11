package online.lanvavex.app.DataModels;

/**
 * A captcha image, the key the backend knows it by, and what the user typed.
 */
public class CaptchaModel {
    public String mKey;
    public byte[] mImageBytes;
    public String mUserInputCaptcha = "";

    public CaptchaModel(String key, byte[] imageBytes) {
        mKey = key;
        mImageBytes = imageBytes;
    }
}
