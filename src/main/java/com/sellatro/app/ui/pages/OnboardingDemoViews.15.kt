package com.sellatro.app.ui.pages
