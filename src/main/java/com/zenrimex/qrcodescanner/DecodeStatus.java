package com.zenrimex.qrcodescanner;

enum DecodeStatus {
    NONE,
    ZXING_LINK
}
