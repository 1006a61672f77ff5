<?xml version="1.0" encoding="UTF-8"?>
<interactive-components xml:lang="en-US"><screen-set/><screen-order-set/><document-set/></interactive-components>
