package com.brinoto.headsup
