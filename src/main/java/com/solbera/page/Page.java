package com.solbera.page;

// Marker interface for page model beans.
public interface Page {
}
