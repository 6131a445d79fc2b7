/*
 * Loads the SDK configuration file at confPath into this Properties object. A missing or
 * unreadable file throws IOException, and the stream is closed either way.
 */
package com.lordara.moasign.sdk;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * MoaSign SDK 설정 파일(conf)을 읽은 속성
 */
public class MoaSignProperty extends Properties {
    private static final long serialVersionUID = 1L;

    public MoaSignProperty(String confPath) throws IOException {
        try (FileInputStream fis = new FileInputStream(confPath)) {
            load(fis);
        }
    }
}
