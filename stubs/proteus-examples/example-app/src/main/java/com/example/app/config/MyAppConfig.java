package com.example.app.config;

// Resources under com/example/app
public class MyAppConfig {
}
