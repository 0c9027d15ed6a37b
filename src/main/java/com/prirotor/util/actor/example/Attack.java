package com.prirotor.util.actor.example;

class Attack {
}
