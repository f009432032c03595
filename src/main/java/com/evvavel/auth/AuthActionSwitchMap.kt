package com.evvavel.auth
