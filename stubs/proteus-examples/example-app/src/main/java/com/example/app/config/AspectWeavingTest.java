package com.example.app.config;

public class AspectWeavingTest {
}
