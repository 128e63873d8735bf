package com.GarnoTor;

interface IGpsCompassMapService {
    int StartTracking();
    int StopTracking();
}
