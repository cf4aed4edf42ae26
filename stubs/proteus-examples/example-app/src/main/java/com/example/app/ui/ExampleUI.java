package com.example.app.ui;
