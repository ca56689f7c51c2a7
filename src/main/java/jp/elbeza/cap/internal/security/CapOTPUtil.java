package jp.elbeza.cap.internal.security;

/**
 * OTPのUtilクラスです。
 */
public class CapOTPUtil {
    /**
     * 現在時刻からOTPを生成する
     * @param secret
     *  OTP生成用のシークレット
     * @param txtime
     *  現在時刻(ミリ秒)
     * @return OTP Code(6桁 ex: "022271")、失敗時は空文字
     */
    public static String generateOTPCode(String secret, long txtime) {
        String otpCode = "";
        try{
            final String hexKey = CapHexEncoding.encode(secret.getBytes());

            // 30秒単位の時間ステップからOTPコードを生成
            long truncatedCurrenttime = (txtime / 1000) / 30;
            String secondAsHexString = Long.toHexString(truncatedCurrenttime);

            // NOTE: 6桁のOTPコードを生成[000000 ~ 999999]
            otpCode = CapTOTP.generateTOTP(hexKey, secondAsHexString, "6");

        }catch(Exception ex){
            ex.printStackTrace();
        }

        return otpCode;
    }
}
