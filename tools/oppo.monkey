type= raw events
count= 1
speed= 1.0
start data >>
UserWait(100)
