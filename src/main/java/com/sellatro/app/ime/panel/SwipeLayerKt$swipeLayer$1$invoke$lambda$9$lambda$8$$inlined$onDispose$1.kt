package com.sellatro.app.ime.panel
