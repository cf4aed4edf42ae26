package com.example.app.config.automation;
