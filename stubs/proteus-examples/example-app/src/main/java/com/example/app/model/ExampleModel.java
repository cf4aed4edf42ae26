package com.example.app.model;
