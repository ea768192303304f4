package com.lanretix.market.exception;

/**
 * InitialSettingCantDownloadException
 */
public class InitialSettingCantDownloadException extends TelegramException {
}
