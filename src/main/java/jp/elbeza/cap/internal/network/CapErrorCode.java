/*
 * Maps the numeric error codes a server returns to named constants, and finds a constant by its
 * name. Each constant keeps its number in a final field. The two lookups fall back differently: an
 * unknown number gives ErrorCodeParseError (-1), while a null, empty or unknown name gives None
 * (0).
 */
package jp.elbeza.cap.internal.network;

public class CapErrorCode {
    public enum SERVER_ERROR_CODE {
        None(0),
        ErrorCodeParseError(-1),
        
        DataSequenceError(4001),
        
        UnknownServerError(6000),
        ParameterError(6100),
		EmptyResultError(6103),
		MethodNotSupported(6104),

        DistributedLock(6600),
        
        SecureModeError(6800),
        SecureModeEmptyBodyError(6801),
        SecureModeClientTimeError(6802),
        SecureModeOTPError(6803),
        SecureModeSecureHashError(6804),
        
        ParameterIllegalAppid(6805),
        UpdateFunctionNotModified(6806),
        UserNotFound(6807),
        UserFoundButDuplicatedAndNeedDelayedRetry(6808),
        ActionTimeRetryLimitationReached(6809),
        RewardAlreadyDone(6810),
        RewardInProgressAndNeedDelayedRetry(6811),
        RewardAlreadyDoneButPossibleCheated(6812),

        QuestNotAvailable(6815),
        ParamaterIllegalLanguage(6816),
        QuestNotCleared(6817),
        QuestRewardTypeError(6818),
        QuestRewardDataError(6819),
        QuestNotFound(6820),
        ;

        private final int value;

        private SERVER_ERROR_CODE(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }

        /**
         * Scans every constant in declaration order. For example, 6807 returns UserNotFound, while
         * 1234 matches none and returns ErrorCodeParseError.
         */
        public static SERVER_ERROR_CODE fromInteger(int value) {
            for (SERVER_ERROR_CODE v : SERVER_ERROR_CODE.values()) {
                if (v.value() == value) return v;
            }
            return ErrorCodeParseError;
        }

        /**
         * Compares against each constant's name as toString returns it, and the match is
         * case-sensitive: "UserNotFound" matches, but "usernotfound" stays None.
         */
        public static SERVER_ERROR_CODE fromString(String src) {
            SERVER_ERROR_CODE rt = None;
            if(src != null && !src.isEmpty()) {
                for (SERVER_ERROR_CODE v : SERVER_ERROR_CODE.values()) {
                    if (v.toString().equals(src)) {
                        rt = v;
                        break;
                    }
                }
            }
            return rt;
        }
    }
}
