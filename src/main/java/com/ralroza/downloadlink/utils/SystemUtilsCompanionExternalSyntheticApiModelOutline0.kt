package com.ralroza.downloadlink.utils
